package yo.host;

import android.content.Context;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import yo.host.job.JobsController;
import yo.host.model.HostModel;
import yo.host.model.RemoteConfig;

/**
 * The app's singleton: its context and model. Created by the Application at start.
 */
public class Host {
    private static Host ourInstance;

    public static Host geti() {
        return ourInstance;
    }

    /**
     * The display stage of the app's renderer, set when the renderer is created; invalidated when
     * landscape infos change (LandscapeInfoCollection).
     */
    public rs.lib.mp.display.Stage stage;

    /** Sign-in for the comments screen (a stand-in, see yo.comments.signin). */
    public final yo.comments.signin.SignInManager signInManager = new yo.comments.signin.SignInManager();

    private final Context myContext;

    public Host(Context context) {
        myContext = context;
        ourInstance = this;
    }

    public Context getContext() {
        return myContext;
    }

    private HostModel myModel;
    private final RemoteConfig myRemoteConfig = new RemoteConfig();
    private boolean myIsOngoingNotificationOn = false;
    private boolean myIsWallpaperInstalled = false;
    public final Signal<Event> ongoingNotificationSwitch = new Signal<>();
    public final Signal<Event> wallpaperInstalledSwitch = new Signal<>();
    public final JobsController jobsController = new JobsController();

    /**
     * Creates and loads the model, then keeps the weather jobs in line with it.
     */
    public void start() {
        myModel = new HostModel(myContext);
        myModel.load();
        jobsController.startListening();
    }

    public HostModel getModel() {
        return myModel;
    }

    public boolean isModelLoaded() {
        return myModel != null && myModel.isModelLoaded();
    }

    public RemoteConfig getRemoteConfig() {
        return myRemoteConfig;
    }

    public boolean isOngoingNotificationOn() {
        return myIsOngoingNotificationOn;
    }

    public void setOngoingNotificationOn(boolean value) {
        if (myIsOngoingNotificationOn == value) return;
        myIsOngoingNotificationOn = value;
        ongoingNotificationSwitch.dispatch(new Event(Event.Companion.getGenericType()));
    }

    public boolean isWallpaperInstalled() {
        return myIsWallpaperInstalled;
    }

    public void setWallpaperInstalled(boolean value) {
        if (myIsWallpaperInstalled == value) return;
        myIsWallpaperInstalled = value;
        wallpaperInstalledSwitch.dispatch(new Event(Event.Companion.getGenericType()));
    }
}
