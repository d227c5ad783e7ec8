/*
 * Counts app launches in a private preferences file reached through the Host's context on every
 * call, so the Host must be created before any call.
 */
package yo.host.config.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import yo.host.Host;

/** Usage counters, kept in SharedPreferences "usage". onLaunch() is called once per app start. */
public final class UsageStats {
    private static final String KEY_LAUNCH_COUNT = "launchCount";

    private UsageStats() {
    }

    private static SharedPreferences prefs() {
        return Host.geti().getContext().getSharedPreferences("usage", Context.MODE_PRIVATE);
    }

    public static long getLaunchCount() {
        return prefs().getLong(KEY_LAUNCH_COUNT, 0L);
    }

    public static void onLaunch() {
        // Reads the count and writes back one more; the first launch stores 1, because the count
        // defaults to 0.
        prefs().edit().putLong(KEY_LAUNCH_COUNT, getLaunchCount() + 1).apply();
    }
}
