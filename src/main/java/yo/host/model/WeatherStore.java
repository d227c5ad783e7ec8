package yo.host.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import rs.lib.event.CallbackList;
import rs.lib.mp.Logger;
import rs.lib.mp.event.EventListener;
import yo.lib.model.server.LocationServer;

/**
 * The app's weather: the last weather the server gave for a location and request ("current" or
 * "forecast"), kept in the preferences. onChange gets the id of the location whose weather was put.
 */
public class WeatherStore {
    public final CallbackList<String> onChange = new CallbackList<>();
    private final SharedPreferences myPrefs;
    private final Handler myHandler = new Handler(Looper.getMainLooper());

    public WeatherStore(Context context) {
        myPrefs = context.getSharedPreferences("weather", Context.MODE_PRIVATE);
    }

    public void put(String locationId, String requestId, JSONObject weather) {
        myPrefs.edit().putString(locationId + "/" + requestId, weather.toString()).apply();
        onChange.dispatch(locationId);
    }

    /** The kept weather, or null when there is none. */
    public JSONObject get(String locationId, String requestId) {
        String s = myPrefs.getString(locationId + "/" + requestId, null);
        try {
            return s == null ? null : new JSONObject(s);
        } catch (JSONException e) {
            throw new IllegalStateException("weather: bad json", e);
        }
    }

    /**
     * Loads the weather from the weather server on a background thread; on the main thread it is put
     * here and the callback gets it, or null when the load failed.
     */
    public void load(String locationId, String requestId, EventListener<JSONObject> callback) {
        new Thread(() -> {
            JSONObject weather = null;
            try {
                weather = download(locationId, requestId);
            } catch (Exception e) {
                Logger.warn("WeatherStore, load failed, locationId=" + locationId, e.toString());
            }
            final JSONObject result = weather;
            myHandler.post(() -> {
                if (result != null) put(locationId, requestId, result);
                if (callback != null) callback.onEvent(result);
            });
        }).start();
    }

    /** The weather server's answer for the location and request, read on the calling thread. */
    public static JSONObject download(String locationId, String requestId) throws Exception {
        URL url = new URL(LocationServer.geti().composeWeatherUrl(locationId, requestId));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
