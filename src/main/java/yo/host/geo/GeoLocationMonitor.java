package yo.host.geo;

import android.content.Context;

import app.location.AndroidLocationSource;
import app.location.LocationRequestTask;
import app.location.LocationSource;

/** The device's geo location for the home location, from the device's LocationSource. */
public class GeoLocationMonitor {
    private final LocationSource mySource;

    public GeoLocationMonitor(Context context) {
        mySource = new AndroidLocationSource(context);
    }

    /** A task for the current location; its result also becomes the last location. */
    public LocationRequestTask createRequestTask() {
        return mySource.createTaskWithCallback();
    }
}
