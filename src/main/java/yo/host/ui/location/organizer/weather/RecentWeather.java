/*
 * Holds one snapshot of current conditions parsed from the server's JSON. It is stamped with the
 * device time of loading for age checks and formatted into a row's weather line.
 */
package yo.host.ui.location.organizer.weather;

import org.json.JSONObject;

import java.util.Locale;

/** The current weather of a favorite location, as the weather server gave it. */
public class RecentWeather {
    /** Weather older than this is reloaded. */
    public static final long MAX_AGE_MS = 30 * 60 * 1000L;

    public final float temperature;
    public final String sky;
    public final float windSpeed;
    public final long updated;
    public final long loadTime;

    public RecentWeather(float temperature, String sky, float windSpeed, long updated, long loadTime) {
        this.temperature = temperature;
        this.sky = sky;
        this.windSpeed = windSpeed;
        this.updated = updated;
        this.loadTime = loadTime;
    }

    public static RecentWeather fromJson(JSONObject json) {
        // A missing temperature becomes NaN, which format prints as "?". Missing sky, wind and
        // updated become "", 0 and 0. loadTime is device time at parsing, not the server's updated
        // value.
        return new RecentWeather((float) json.optDouble("temperature", Double.NaN), json.optString("sky", ""),
                (float) json.optDouble("wind_speed", 0), json.optLong("updated", 0), System.currentTimeMillis());
    }

    public boolean isUpToDate() {
        // Age counts from loadTime: loaded 29 minutes ago is up to date, 30 minutes ago is not.
        return System.currentTimeMillis() - loadTime < MAX_AGE_MS;
    }

    /** "12°, overcast" */
    public String format() {
        // Math.round rounds halves up, so 12.5 gives 13° and -2.5 gives -2°. Locale.US keeps the
        // digits ASCII.
        String t = Float.isNaN(temperature) ? "?" : String.format(Locale.US, "%d°", Math.round(temperature));
        return sky.isEmpty() ? t : t + ", " + sky;
    }
}
