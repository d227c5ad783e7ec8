/*
 * Runs WeatherJobService under Robolectric against a local stub HTTP server and checks how the job
 * ends. setUp starts the server on a free port and points the static YoServer.url at it, so the
 * job's requests go to that server; tearDown stops it again. runJob starts the service and pumps
 * the main looper until the shadow reports the job finished. The tests then read the reschedule
 * flag and the weather stored in preferences.
 */
package yo.host.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.os.Looper;
import android.os.PersistableBundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

import stubs.StubServer;
import yo.host.Host;
import yo.lib.model.server.YoServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherJobServiceTest {
    private StubServer myServer;

    @Before
    public void setUp() throws Exception {
        myServer = StubServer.start(0);
        YoServer.url = "http://127.0.0.1:" + myServer.getPort();
    }

    @After
    public void tearDown() {
        myServer.stop();
    }

    /**
     * Builds parameters for job id 2 whose extras carry the location, the request kind and
     * "widget" as client item; every other constructor argument is null, zero or false.
     */
    private static JobParameters params(String locationId, String requestId) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("locationId", locationId);
        extras.putString("requestId", requestId);
        extras.putString("clientItem", "widget");
        return new JobParameters(null, null, 2, extras, null, null, 0, false, false, false, null, null, null);
    }

    /**
     * onStartJob must return true, the JobService sign that work goes on after the call returns.
     * The loop then sleeps 50 ms and drains the main looper up to 100 times, about five seconds,
     * so work posted back to the main thread can run until jobFinished is seen.
     */
    private static ShadowJobService runJob(JobParameters params) throws Exception {
        WeatherJobService service = Robolectric.buildService(WeatherJobService.class).create().get();
        assertTrue(service.onStartJob(params));
        ShadowJobService shadow = shadowOf(service);
        for (int i = 0; i < 100 && !shadow.getIsJobFinished(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadow.getIsJobFinished());
        return shadow;
    }

    @Test
    public void jobStoresWeatherAndFinishes() throws Exception {
        ShadowJobService shadow = runJob(params("gn:2643743", "current"));
        assertFalse(shadow.getIsRescheduleNeeded());
        // The stored key drops the "gn:" prefix and appends the request id after a slash, so
        // "gn:2643743" with "current" is expected under "2643743/current" in the "weather"
        // preferences.
        JSONObject weather = new JSONObject(Host.geti().getContext().getSharedPreferences("weather", 0).getString("2643743/current", null));
        assertEquals("overcast", weather.getString("sky"));
    }

    @Test
    public void unknownLocationAsksForRetry() throws Exception {
        // The id "999" is expected to finish the job with a reschedule request rather than a
        // stored result.
        assertTrue(runJob(params("999", "forecast")).getIsRescheduleNeeded());
    }
}
