/*
 * Runs two stages in turn: a LocationRequestTask from the monitor, then a LocationInfoDownloadTask
 * for the fix's coordinates. A main-thread timer may cut the first stage short. Each stage's
 * finish handler clears its field first and returns if this task has already finished or the stage
 * was cancelled, so a late callback cannot finish the task twice. timeoutMs must be set before
 * start(), because doStart reads it once.
 */
package yo.host.geo;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import app.location.LocationRequestTask;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Event;
import rs.lib.mp.task.Task;
import yo.lib.model.server.LocationServer;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationInfoRequest;

/**
 * Finds the device location, then the place there from the location info server: info is that place.
 * When no fix arrives within timeoutMs (0: no limit) the task finishes without info; a failed place
 * download finishes it with the error.
 */
public class GeoLocationRequestTask extends Task {
    public LocationInfo info;
    public long timeoutMs;

    private final GeoLocationMonitor myMonitor;
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private LocationRequestTask myLocationTask;
    private LocationInfoDownloadTask myInfoTask;
    /**
     * Kept as one Runnable instance so removeCallbacks can find the one that was posted.
     */
    private final Runnable myTimeout = this::onTimeout;
    /**
     * Kept in a field so cancelLocationTask can remove this listener.
     */
    private final EventListener<Event> myLocationListener = e -> onLocationFinish();

    public GeoLocationRequestTask(GeoLocationMonitor monitor) {
        myMonitor = monitor;
    }

    @Override
    protected void doStart() {
        LocationRequestTask task = myLocationTask = myMonitor.createRequestTask();
        // Added before start(), so a location task that finishes during start() is still heard.
        task.onFinishSignal.add(myLocationListener);
        // For example, 10000 posts the timer for ten seconds after the location request starts; 0
        // or a negative value posts none.
        if (timeoutMs > 0) myHandler.postDelayed(myTimeout, timeoutMs);
        task.start();
    }

    private void onTimeout() {
        // The timer can still fire after the task has finished some other way, so a finished task
        // is left alone.
        if (isFinished()) return;
        log("timeout, no location after " + timeoutMs + " ms");
        cancelLocationTask();
        done();
    }

    private void onLocationFinish() {
        LocationRequestTask task = myLocationTask;
        myLocationTask = null;
        // A fix that arrives in time stops the timer, so the timeout cannot end the place download
        // early.
        myHandler.removeCallbacks(myTimeout);
        if (isFinished() || task == null || task.isCancelled()) return;
        Location location = task.getLocation();
        if (location == null) {
            // No fix and no error ends the task without info, just like a timeout.
            if (task.getError() != null) errorFinish(task.getError());
            else done();
            return;
        }
        String url = LocationServer.geti().composeGeoLocationUrl(location.getLatitude(), location.getLongitude());
        LocationInfoDownloadTask infoTask = myInfoTask = new LocationInfoDownloadTask(new LocationInfoRequest(null), url);
        // The lambda captures the download task, so onInfoFinish checks the same task that
        // finished.
        infoTask.onFinishCallback = e -> onInfoFinish(infoTask);
        infoTask.start();
    }

    private void onInfoFinish(LocationInfoDownloadTask task) {
        myInfoTask = null;
        if (isFinished() || task.isCancelled()) return;
        if (task.getError() != null) {
            errorFinish(task.getError());
            return;
        }
        info = task.getInfo();
        done();
    }

    private void cancelLocationTask() {
        LocationRequestTask task = myLocationTask;
        myLocationTask = null;
        if (task != null) {
            // The listener is removed before cancelling, so the cancelled task's finish never
            // reaches onLocationFinish.
            task.onFinishSignal.remove(myLocationListener);
            task.cancel();
        }
    }

    @Override
    protected void doCancel() {
        // Cancelling stops all three parts: the timer, the location request and the place
        // download.
        myHandler.removeCallbacks(myTimeout);
        cancelLocationTask();
        LocationInfoDownloadTask task = myInfoTask;
        myInfoTask = null;
        if (task != null) task.cancel();
    }
}
