package rs.lib.ui;

import android.view.MotionEvent;

import rs.lib.mp.event.CancellableEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.time.Timer;

/**
 * Continues a flung horizontal drag: it tracks the finger's speed and, after startInertia, sends
 * onStep events with decaying dx until the motion dies out, stop() or a new touch.
 */
public class InertiaScrollHelper {
    public static class InertiaEvent extends CancellableEvent {
        public final float dx;

        public InertiaEvent(float dx) {
            this.dx = dx;
        }
    }

    /**
     * The step interval in ms, and the share of the speed kept per step.
     */
    private static final int STEP_MS = 16;
    private static final float DECAY = 0.9f;
    private static final float MIN_SPEED = 0.05f; // px per ms

    public final Signal<CancellableEvent> onStep = new Signal<>();
    private final Timer myTimer = new Timer(STEP_MS);
    private final EventListener<Event> onTick = e -> step();
    private float myLastX;
    private long myLastTime;
    private float mySpeed; // px per ms

    public InertiaScrollHelper() {
        myTimer.onTick.add(onTick);
    }

    public void onTouchDown(MotionEvent me) {
        stop();
        myLastX = me.getX();
        myLastTime = me.getEventTime();
        mySpeed = 0;
    }

    public void onTouchMove(MotionEvent me) {
        long dt = me.getEventTime() - myLastTime;
        if (dt > 0) mySpeed = (me.getX() - myLastX) / dt;
        myLastX = me.getX();
        myLastTime = me.getEventTime();
    }

    public void onTouchUp(MotionEvent me) {
        // A finger that rested before lifting has no speed left.
        if (me.getEventTime() - myLastTime > 100) mySpeed = 0;
    }

    public void onTouchCancel(MotionEvent me) {
        mySpeed = 0;
        stop();
    }

    public void startInertia() {
        if (Math.abs(mySpeed) < MIN_SPEED) return;
        myTimer.start();
    }

    private void step() {
        float dx = mySpeed * STEP_MS;
        mySpeed *= DECAY;
        if (Math.abs(mySpeed) < MIN_SPEED) stop();
        onStep.dispatch(new InertiaEvent(dx));
    }

    public void stop() {
        myTimer.stop();
    }

    public void dispose() {
        stop();
        myTimer.onTick.remove(onTick);
    }
}
