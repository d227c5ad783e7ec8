/*
 * Robolectric tests of which JobScheduler jobs exist as the ongoing notification, the wallpaper,
 * widgets and remote config change. jobs() reads every pending job and turns it into a sorted set
 * of "location/request/client" strings from its extras, checking along the way that each job is
 * periodic, persisted and spaced by the remote config interval. The last test expects
 * rescheduleJobs to throw under a new Host whose model is not loaded.
 */
package yo.host.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import yo.host.Host;
import yo.host.model.WidgetInfo;

@RunWith(RobolectricTestRunner.class)
public class JobsControllerTest {
    private Set<String> jobs() {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Set<String> set = new TreeSet<>();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            assertTrue(job.isPeriodic() && job.isPersisted());
            // The interval is configured in minutes: a value of 30 would give 1 800 000 ms.
            assertEquals(Host.geti().getRemoteConfig().getInt("job_controller_update_interval_minutes") * 60000L, job.getIntervalMillis());
            set.add(job.getExtras().getString("locationId") + "/" + job.getExtras().getString("requestId") + "/" + job.getExtras().getString("clientItem"));
        }
        return set;
    }

    @Test
    public void jobsFollowNotificationWidgetsAndRemoteConfig() {
        Host host = Host.geti();
        assertEquals(Collections.emptySet(), jobs());

        host.setOngoingNotificationOn(true);
        // Turning the notification on adds a current and a forecast job for the home location.
        assertEquals(new TreeSet<>(java.util.Arrays.asList("#home/current/notification", "#home/forecast/notification")), jobs());

        // Widget 7 adds its own pair of jobs. In the expected strings its location id has no part
        // before the colon.
        host.getModel().getWidgetRepository().add(new WidgetInfo(7, "gn:2643743", 3));
        assertEquals(new TreeSet<>(java.util.Arrays.asList("#home/current/notification", "#home/forecast/notification",
                "2643743/current/widget", "2643743/forecast/widget")), jobs());

        host.getModel().getWidgetRepository().remove(7);
        assertEquals(2, jobs().size());

        // This flag is expected to remove all jobs, including those still wanted by the
        // notification.
        host.getRemoteConfig().apply(Collections.singletonMap("disable_job_controller_if_aggressive_background_download_allowed", true));
        assertEquals(Collections.emptySet(), jobs());
    }

    @Test
    public void homeJobsFollowWallpaperAndNotification() {
        Host.geti().setWallpaperInstalled(true);
        assertTrue(jobs().contains("#home/current/wallpaper"));
        // Turning the notification on keeps the wallpaper's job. Both must be off before no jobs
        // remain.
        Host.geti().setOngoingNotificationOn(true);
        // the wanted "#home" jobs are kept as they are
        assertTrue(jobs().contains("#home/current/wallpaper"));
        Host.geti().setWallpaperInstalled(false);
        Host.geti().setOngoingNotificationOn(false);
        assertEquals(Collections.emptySet(), jobs());
    }

    @Test(expected = IllegalStateException.class)
    public void rescheduleBeforeModelLoadThrows() {
        new Host(RuntimeEnvironment.getApplication());
        new JobsController().rescheduleJobs();
    }
}
