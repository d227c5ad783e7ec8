/*
 * Reads and writes the search animations switch in a private preferences file, which is opened
 * through the Host's context on every call, so Host must exist first.
 */
package yo.host.config.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import yo.host.Host;

/** Location search preferences, kept in SharedPreferences "search". */
public final class SearchPrefs {
    private static final String KEY_ANIMATIONS = "animationsEnabled";

    private SearchPrefs() {
    }

    private static SharedPreferences prefs() {
        return Host.geti().getContext().getSharedPreferences("search", Context.MODE_PRIVATE);
    }

    public static boolean isAnimationsEnabled() {
        // Animations are on until the user turns them off.
        return prefs().getBoolean(KEY_ANIMATIONS, true);
    }

    public static void setAnimationsEnabled(boolean value) {
        // apply() updates memory at once and writes to disk in the background.
        prefs().edit().putBoolean(KEY_ANIMATIONS, value).apply();
    }
}
