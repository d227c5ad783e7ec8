package yo.lib.mp.model.location;

/** The home location as resolved by LocationManager: the detected place or the fixed home. */
public class HomeLocation {
    private final String myLocationId;

    public HomeLocation(String locationId) {
        myLocationId = locationId;
    }

    public String getLocationId() {
        return myLocationId;
    }
}
