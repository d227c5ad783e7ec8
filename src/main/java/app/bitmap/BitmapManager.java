package app.bitmap;

import android.content.Context;

import java.util.HashMap;

import rs.lib.mp.Mp;

/**
 * Keeps the app context for bitmap loading and the running BitmapLoadTasks by key. The app
 * creates it once; until then BitmapLoadTask fails.
 */
public class BitmapManager {
    private static BitmapManager ourInstance;
    private final Context myContext;
    private final HashMap<String, BitmapLoadTask> myTasks = new HashMap<>();

    public BitmapManager(Context context) {
        myContext = context;
        ourInstance = this;
    }

    public static BitmapManager getInstance() {
        return ourInstance;
    }

    public Context getContext() {
        return myContext;
    }

    public static String createKey(String path, boolean isAssets) {
        return (isAssets ? "assets:" : "file:") + path;
    }

    public static String createKeyForResource(int id) {
        return "resource:" + id;
    }

    public void addTask(BitmapLoadTask task) {
        myTasks.put(task.createKey(), task);
    }

    /**
     * The task leaves the table on the next turn of the main thread (BitmapLoadCallback), after
     * the finish it is called from.
     */
    public void removeTask(BitmapLoadTask task) {
        Mp.getMainThreadController().post(new BitmapLoadCallback(task.createKey(), task));
    }

    /**
     * A newer task under the same key stays.
     */
    static void onTaskRemoved(String key, BitmapLoadTask task) {
        BitmapManager manager = ourInstance;
        if (manager != null && manager.myTasks.get(key) == task) manager.myTasks.remove(key);
    }
}
