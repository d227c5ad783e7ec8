package yo.host.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The app's weather: the last weather the server gave for a location and request ("current" or
 * "forecast"), kept in the preferences.
 */
public class WeatherStore {
    private final SharedPreferences myPrefs;

    public WeatherStore(Context context) {
        myPrefs = context.getSharedPreferences("weather", Context.MODE_PRIVATE);
    }

    public void put(String locationId, String requestId, JSONObject weather) {
        myPrefs.edit().putString(locationId + "/" + requestId, weather.toString()).apply();
    }
}
