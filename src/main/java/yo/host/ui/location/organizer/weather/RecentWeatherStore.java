package yo.host.ui.location.organizer.weather;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rs.lib.event.CallbackList;
import rs.lib.mp.Logger;
import yo.lib.model.server.LocationServer;

/**
 * The current weather of the favorite locations, loaded from the weather server on a background
 * thread. onLoadFinish gets the location id, on that thread, after each load, successful or not.
 */
public class RecentWeatherStore {
    public final CallbackList<String> onLoadFinish = new CallbackList<>();

    private final Map<String, RecentWeather> myWeather = new HashMap<>();
    private final Set<String> myLoading = new HashSet<>();
    private final Set<String> myErrors = new HashSet<>();
    private ExecutorService myExecutor;

    public void start() {
        if (myExecutor == null) myExecutor = Executors.newSingleThreadExecutor();
    }

    public synchronized boolean isLoading(String locationId) {
        return myLoading.contains(locationId);
    }

    public synchronized boolean hasError(String locationId) {
        return myErrors.contains(locationId);
    }

    public synchronized RecentWeather getWeather(String locationId) {
        return myWeather.get(locationId);
    }

    /** Drops the stored weather and error of the location. */
    public synchronized void invalidate(String locationId) {
        myWeather.remove(locationId);
        myErrors.remove(locationId);
    }

    public synchronized void load(String locationId) {
        start();
        if (!myLoading.add(locationId)) return;
        String url = LocationServer.geti().composeWeatherUrl(locationId, "current");
        myExecutor.execute(() -> doLoad(locationId, url));
    }

    private void doLoad(String locationId, String url) {
        RecentWeather weather = null;
        try {
            weather = RecentWeather.fromJson(new JSONObject(download(url)));
        } catch (Exception e) {
            Logger.warn("RecentWeatherStore: load failed, " + locationId + ", " + e);
        }
        synchronized (this) {
            myLoading.remove(locationId);
            if (weather == null) {
                myErrors.add(locationId);
            } else {
                myErrors.remove(locationId);
                myWeather.put(locationId, weather);
            }
        }
        onLoadFinish.dispatch(locationId);
    }

    private static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    public synchronized void dispose() {
        if (myExecutor != null) myExecutor.shutdownNow();
        myExecutor = null;
    }
}
