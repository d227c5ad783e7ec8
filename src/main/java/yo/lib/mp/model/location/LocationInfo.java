/*
 * Holds one place's details, with the id normalized on the way in, and converts them to and from
 * the server's JSON object. fromJson requires id and name and gives defaults for the rest: an
 * empty country and feature code, 0 coordinates and the "UTC" time zone. toJson writes the same
 * keys back. Only the name can change after construction.
 */
package yo.lib.mp.model.location;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.TimeZone;

/** A place as the location info server describes it: id, name, country, feature code, coordinates, time zone. */
public class LocationInfo {
    private final String myId;
    private String myName;
    private final String myCountry;
    private final String myFeatureCode;
    private final double myLatitude;
    private final double myLongitude;
    private final String myTimeZoneId;

    public LocationInfo(String id, String name, String country, String featureCode, double latitude, double longitude, String timeZoneId) {
        // Normalizing here lets "gn:123" and "123" map to the same collection key.
        myId = LocationIds.normalize(id);
        myName = name;
        myCountry = country;
        myFeatureCode = featureCode;
        myLatitude = latitude;
        myLongitude = longitude;
        myTimeZoneId = timeZoneId;
    }

    public static LocationInfo fromJson(JSONObject json) throws JSONException {
        return new LocationInfo(json.getString("id"), json.getString("name"), json.optString("country", ""),
                json.optString("feature_code", ""), json.optDouble("lat", 0), json.optDouble("lon", 0),
                json.optString("timezone", "UTC"));
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("id", myId).put("name", myName).put("country", myCountry)
                    .put("feature_code", myFeatureCode).put("lat", myLatitude).put("lon", myLongitude)
                    .put("timezone", myTimeZoneId);
        } catch (JSONException e) {
            // The checked exception is rethrown unchecked, so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        return myId;
    }

    public String getName() {
        return myName;
    }

    public void setName(String name) {
        myName = name;
    }

    /** "London, United Kingdom", or the name alone when the country is unknown. */
    public String getFormattedName() {
        return myCountry == null || myCountry.isEmpty() ? myName : myName + ", " + myCountry;
    }

    /** The current offset of the place's time zone from GMT, in hours (5.5 for Asia/Kolkata). */
    public float getTimeZone() {
        // The offset is taken at the current instant, so it follows daylight saving. An unknown
        // zone id falls back to GMT, which gives 0.
        return TimeZone.getTimeZone(myTimeZoneId).getOffset(System.currentTimeMillis()) / 3600000f;
    }

    @Override
    public String toString() {
        return getFormattedName() + " [" + myId + "]";
    }
}
