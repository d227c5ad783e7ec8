/*
 * Base for location providers that tracks monitoring state, a counted set of high-accuracy
 * requests and the last location seen, while subclasses supply task creation and the start, stop,
 * accuracy-change and dispose hooks. Locations reach listeners through dispatchLocation, which
 * also stores them as the last location, and errors through dispatchError. startMonitoring and
 * stopMonitoring must alternate, and high-accuracy requests and releases must pair, or
 * IllegalStateException is thrown.
 */
package app.location;

import android.location.Location;

import rs.lib.event.CallbackList;
import kotlin.jvm.internal.DefaultConstructorMarker;
import rs.lib.mp.RsError;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

public abstract class LocationSource {
    public static final Companion companion = new Companion(null);
    public static boolean isDebugEnabled = false;
    public static boolean isPowerSaving = false;
    private int highAccuracyRequestCount;
    private boolean isFinished;
    private boolean isMonitoring;
    private Location lastLocation;
    private final CallbackList<Location> locationCallbacks = new CallbackList<>();
    private final CallbackList<RsError> errorCallbacks = new CallbackList<>();

    // Passes the location of a finished task on to the listeners
    static final class TaskFinishCallback implements Task.FinishCallback {

        final LocationSource source;

        final LocationRequestTask task;

        TaskFinishCallback(LocationSource source, LocationRequestTask task) {
            this.source = source;
            this.task = task;
        }

        @Override
        public void onFinish(TaskEvent event) {
            Location location = this.task.getLocation();
            if (location != null) {
                this.source.dispatchLocation(location);
            }
        }
    }

    /**
     * The attached callback dispatches the finished task's location, making it the last location;
     * a task that finishes with a null location dispatches nothing.
     */
    public final LocationRequestTask createTaskWithCallback() {
        LocationRequestTask task = createTask();
        task.onFinishCallback = new TaskFinishCallback(this, task);
        return task;
    }

    protected abstract LocationRequestTask createTask();

    public final void dispose() {
        // isFinished is set before onDispose runs. Monitoring is stopped only when active, because
        // stopMonitoring throws otherwise.
        this.isFinished = true;
        onDispose();
        if (this.isMonitoring) {
            stopMonitoring();
        }
    }

    public final Location getLastLocation() {
        return this.lastLocation;
    }

    public final CallbackList<Location> getLocationCallbacks() {
        return this.locationCallbacks;
    }

    public final CallbackList<RsError> getErrorCallbacks() {
        return this.errorCallbacks;
    }

    protected final boolean hasHighAccuracyRequests() {
        return this.highAccuracyRequestCount > 0;
    }

    public final boolean isMonitoring() {
        return this.isMonitoring;
    }

    protected final void dispatchLocation(Location location) {
        this.lastLocation = location;
        this.locationCallbacks.dispatch(location);
    }

    protected final void dispatchError(RsError error) {
        this.errorCallbacks.dispatch(error);
    }

    protected abstract void onHighAccuracyChanged();

    protected abstract void onDispose();

    protected abstract void onStart();

    protected abstract void onStop();

    /**
     * Subclasses are notified only on the 1 to 0 drop, e.g. two requests then two releases call
     * onHighAccuracyChanged on the first request and the second release only; a third release
     * throws.
     */
    public final void releaseHighAccuracy() {
        if (this.highAccuracyRequestCount != 0) {
            int count = this.highAccuracyRequestCount - 1;
            this.highAccuracyRequestCount = count;
            if (count == 0) {
                onHighAccuracyChanged();
                return;
            }
            return;
        }
        throw new IllegalStateException("myHighAccuracyRequestCount is 0");
    }

    /**
     * Only the 0 to 1 step notifies the subclass; later requests just raise the count.
     */
    public final void requestHighAccuracy() {
        int count = this.highAccuracyRequestCount + 1;
        this.highAccuracyRequestCount = count;
        if (count == 1) {
            onHighAccuracyChanged();
        }
    }

    /**
     * Calling this twice without a stopMonitoring in between throws, and onStart is then not run
     * again.
     */
    public final void startMonitoring() {
        if (!this.isMonitoring) {
            this.isMonitoring = true;
            onStart();
            return;
        }
        throw new IllegalStateException("already monitoring");
    }

    public final void stopMonitoring() {
        if (this.isMonitoring) {
            this.isMonitoring = false;
            onStop();
            return;
        }
        throw new IllegalStateException("monitoring is already stopped");
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
