/*
 * Fires onTick on the main thread at each whole-minute boundary of the system clock. start posts
 * one delayed run of the shared runnable, and each tick posts the next one before dispatching, so
 * a listener that calls stop still removes the pending tick. start and stop must alternate, or
 * they throw.
 */
package yo.host.ui.location.organizer.time;

import android.os.Handler;
import android.os.Looper;

import rs.lib.event.CallbackList;

/** Dispatches onTick on the main thread at the start of every minute while running. */
public class TimeTicker {
    private static final long MINUTE_MS = 60000L;

    public final CallbackList<Object> onTick = new CallbackList<>();

    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private boolean myIsRunning;
    private final Runnable myTick = this::tick;

    public boolean isRunning() {
        return myIsRunning;
    }

    public void start() {
        if (myIsRunning) throw new IllegalStateException("TimeTicker already running");
        myIsRunning = true;
        scheduleNext();
    }

    public void stop() {
        if (!myIsRunning) throw new IllegalStateException("TimeTicker not running");
        myIsRunning = false;
        myHandler.removeCallbacks(myTick);
    }

    private void scheduleNext() {
        // The delay runs to the next minute boundary. For example, if currentTimeMillis % 60000 is
        // 45300, the delay is 14700 ms; exactly on a boundary the remainder is 0, so it waits a
        // full 60000.
        myHandler.postDelayed(myTick, MINUTE_MS - System.currentTimeMillis() % MINUTE_MS);
    }

    private void tick() {
        // Guards against a tick that runs after stop has cleared the flag.
        if (!myIsRunning) return;
        scheduleNext();
        onTick.dispatch(null);
    }
}
