package yo.host.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rs.lib.mp.Logger;
import yo.host.Host;
import yo.lib.model.server.LocationServer;

/**
 * Runs the periodic weather jobs of JobsController: loads the weather of the job's location ("#home"
 * resolves to the home's id) and request from the weather server into the app's weather store, then
 * finishes the job; a failed load asks for a retry.
 */
public class WeatherJobService extends JobService {
    private final Handler myHandler = new Handler(Looper.getMainLooper());

    @Override
    public boolean onStartJob(final JobParameters params) {
        PersistableBundle extras = params.getExtras();
        final String requestId = extras.getString("requestId");
        final String locationId = Host.geti().getModel().getLocationManager().resolveId(extras.getString("locationId"));
        if (locationId == null) return false;
        new Thread(() -> {
            JSONObject weather = null;
            try {
                weather = load(locationId, requestId);
            } catch (Exception e) {
                Logger.warning("WeatherJobService, load failed, locationId=" + locationId, e.toString());
            }
            final JSONObject result = weather;
            myHandler.post(() -> {
                if (result != null) Host.geti().getModel().getWeatherStore().put(locationId, requestId, result);
                jobFinished(params, result == null);
            });
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    static JSONObject load(String locationId, String requestId) throws Exception {
        URL url = new URL(LocationServer.geti().composeWeatherUrl(locationId, requestId));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != 200) throw new RuntimeException("HTTP " + connection.getResponseCode());
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
