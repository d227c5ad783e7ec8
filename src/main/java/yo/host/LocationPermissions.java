package yo.host;

import android.Manifest;

public class LocationPermissions {
    /** The permissions the device location needs. */
    public static String[] getPermissions() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }
}
