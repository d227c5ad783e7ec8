package yo.host;

import android.app.Application;

import app.bitmap.BitmapManager;
import yo.host.config.prefs.UsageStats;

/**
 * The app's Application: creates the bitmap manager and the Host, and starts the Host's model.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        new BitmapManager(this);
        new Host(this).start();
        UsageStats.onLaunch();
    }
}
