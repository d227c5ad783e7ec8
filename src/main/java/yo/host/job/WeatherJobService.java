package yo.host.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import yo.host.Host;

/**
 * Runs the periodic weather jobs of JobsController: loads the weather of the job's location ("#home"
 * resolves to the home's id) and request from the weather server into the app's weather store, then
 * finishes the job; a failed load asks for a retry.
 */
public class WeatherJobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        PersistableBundle extras = params.getExtras();
        final String requestId = extras.getString("requestId");
        final String locationId = Host.geti().getModel().getLocationManager().resolveId(extras.getString("locationId"));
        if (locationId == null) return false;
        Host.geti().getModel().getWeatherStore().load(locationId, requestId, result -> jobFinished(params, result == null));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
