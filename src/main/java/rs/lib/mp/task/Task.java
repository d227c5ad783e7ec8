package rs.lib.mp.task;

import rs.lib.mp.Logger;
import rs.lib.mp.Mp;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;

/**
 * A unit of work with a life cycle: start() -> doInit() (once) and doStart(); it ends with
 * done(), errorFinish(error) or cancel(). A consumed error event keeps the task waiting for
 * retry(); an unconsumed one finishes it. onFinishCallback, then onFinishSignal, get every finish.
 */
public class Task {
    public static final String START = "start";
    public static final String FINISH = "finish";
    public static final String ERROR = "error";

    /** The type of onFinishCallback. */
    public interface FinishCallback {
        void onFinish(TaskEvent e);
    }

    public final Signal<TaskEvent> onStartSignal = new Signal<>();
    public final Signal<TaskEvent> onFinishSignal = new Signal<>();
    public final Signal<TaskEvent> onErrorSignal = new Signal<>();
    public FinishCallback onFinishCallback;
    public TaskGroup parent;

    private String myName;
    private ThreadController myThreadController;
    private boolean myIsInitialized;
    private boolean myIsStarted;
    private boolean myIsRunning;
    private boolean myIsFinished;
    private boolean myIsCancelled;
    private boolean myIsUserCanRetryAfterError;
    private boolean myIsDisposed;
    private RsError myError;

    public Task() {
        myThreadController = Mp.getMainThreadController();
    }

    public String getName() {
        return myName;
    }

    public void setName(String name) {
        myName = name;
    }

    public boolean hasName() {
        return myName != null;
    }

    public ThreadController getThreadController() {
        return myThreadController;
    }

    public void setThreadController(ThreadController controller) {
        myThreadController = controller;
    }

    public boolean isStarted() {
        return myIsStarted;
    }

    public boolean isRunning() {
        return myIsRunning;
    }

    public boolean isFinished() {
        return myIsFinished;
    }

    public boolean isCancelled() {
        return myIsCancelled;
    }

    public boolean isSuccess() {
        return myIsFinished && !myIsCancelled && myError == null;
    }

    public RsError getError() {
        return myError;
    }

    public boolean isUserCanRetryAfterError() {
        return myIsUserCanRetryAfterError;
    }

    public void setUserCanRetryAfterError(boolean value) {
        myIsUserCanRetryAfterError = value;
    }

    public final void start() {
        if (myIsStarted) {
            throw new IllegalStateException("Task started twice, " + this);
        }
        myIsStarted = true;
        myIsRunning = true;
        if (!myIsInitialized) {
            myIsInitialized = true;
            doInit();
        }
        onStartSignal.dispatch(new TaskEvent(START, this));
        if (myIsFinished) {
            return;
        }
        doStart();
        if (!myIsFinished) {
            afterStart();
        }
    }

    /** Hook for TaskGroup: runs after doStart() while the task is still running. */
    void afterStart() {
    }

    protected void doInit() {
    }

    protected void doStart() {
    }

    protected void doCancel() {
    }

    protected void doRetry(boolean mandatory) {
        doStart();
        if (!myIsFinished) {
            afterStart();
        }
    }

    protected void doFinish(TaskEvent e) {
    }

    /** Finishes with success. */
    public final void done() {
        finish();
    }

    public final void cancel() {
        if (myIsFinished) {
            return;
        }
        myIsCancelled = true;
        doCancel();
        finish();
    }

    /**
     * Sets the error and dispatches onErrorSignal. A listener that consumes the event keeps the
     * task waiting for retry(); otherwise the task finishes with the error.
     */
    public final void errorFinish(RsError error) {
        if (myIsFinished) {
            return;
        }
        myError = error;
        myIsRunning = false;
        Logger.info("Task error, " + this + ", error=" + error);
        TaskEvent e = new TaskEvent(ERROR, this);
        onErrorSignal.dispatch(e);
        if (e.isConsumed() || myIsFinished || myError != error) {
            return;
        }
        finish();
    }

    public void retry() {
        retry(false, false);
    }

    /**
     * Starts again a task that waits after a consumed error, or that finished with an error or
     * by cancel.
     */
    public void retry(boolean mandatory, boolean launchActivity) {
        if (myIsFinished && myError == null && !myIsCancelled) {
            return;
        }
        myError = null;
        myIsFinished = false;
        myIsCancelled = false;
        myIsRunning = true;
        doRetry(mandatory);
    }

    public void finish() {
        if (myIsFinished) {
            return;
        }
        myIsFinished = true;
        myIsRunning = false;
        TaskEvent e = new TaskEvent(FINISH, this);
        doFinish(e);
        // The owner's callback comes first, so it may still add steps to a parent group before
        // the group's listener sees this task finished.
        FinishCallback callback = onFinishCallback;
        if (callback != null) {
            callback.onFinish(e);
        }
        onFinishSignal.dispatch(e);
    }

    public boolean isDisposed() {
        return myIsDisposed;
    }

    /** Cancels the task when it has not finished, then frees its resources (doDispose). */
    public void dispose() {
        if (myIsDisposed) {
            return;
        }
        myIsDisposed = true;
        if (myIsStarted && !myIsFinished) {
            cancel();
        }
        doDispose();
    }

    protected void doDispose() {
    }

    protected void log(String message) {
        Logger.log(getClass().getSimpleName() + ", " + message);
    }

    @Override
    public String toString() {
        return myName != null ? myName : super.toString();
    }
}
