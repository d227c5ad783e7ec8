package rs.lib.pixi;

import android.view.MotionEvent;

/**
 * A touch event of the surface view, with the time it was received.
 */
public class RsMotionEvent {
    private final MotionEvent myMotionEvent;
    public final long timeMs;

    public RsMotionEvent(MotionEvent me, long timeMs) {
        myMotionEvent = me;
        this.timeMs = timeMs;
    }

    public MotionEvent getMotionEvent() {
        return myMotionEvent;
    }
}
