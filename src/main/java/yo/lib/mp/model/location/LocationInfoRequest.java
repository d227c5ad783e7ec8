package yo.lib.mp.model.location;

/** A request for the info of one location; source names the caller, for the log. */
public class LocationInfoRequest {
    public final String locationId;
    public String source;

    public LocationInfoRequest(String locationId) {
        this.locationId = LocationIds.normalize(locationId);
    }
}
