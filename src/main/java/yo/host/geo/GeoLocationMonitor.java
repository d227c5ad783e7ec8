package yo.host.geo;

import android.content.Context;
import android.location.Location;

import app.location.AndroidLocationSource;
import app.location.LocationRequestTask;
import app.location.LocationSource;

/** The device's geo location for the home location, from the device's LocationSource. */
public class GeoLocationMonitor {
    private final LocationSource mySource;

    public GeoLocationMonitor(Context context) {
        this(new AndroidLocationSource(context));
    }

    public GeoLocationMonitor(LocationSource source) {
        mySource = source;
    }

    public LocationSource getLocationSource() {
        return mySource;
    }

    /** The last location found, null before the first. */
    public Location getLastLocation() {
        return mySource.getLastLocation();
    }

    /** A task for the current location; its result also becomes the last location. */
    public LocationRequestTask createRequestTask() {
        return mySource.createTaskWithCallback();
    }

    public void dispose() {
        mySource.dispose();
    }
}
