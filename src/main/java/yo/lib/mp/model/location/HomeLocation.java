package yo.lib.mp.model.location;

/** The home location as resolved by LocationManager: the detected place or the fixed home. */
public class HomeLocation {
    private final String myLocationId;
    private final boolean myIsGeo;

    public HomeLocation(String locationId, boolean isGeo) {
        myLocationId = locationId;
        myIsGeo = isGeo;
    }

    public String getLocationId() {
        return myLocationId;
    }

    public boolean isGeo() {
        return myIsGeo;
    }
}
