package yo.lib.gl.stage.util;

import java.util.Random;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.time.Timer;

/**
 * A wind value that wanders around the base value within the radius while playing: it heads for
 * a random target in [base - radius, base + radius] and picks the next one on arrival. onChange
 * fires on each step. When not playing, the value rests, and a new base value becomes the value.
 */
public class DynamicWindSpeedGenerator {
    /**
     * Moves a value toward its target, covering between minRate and maxRate of the remaining way
     * per second (the rate is drawn per target).
     */
    public static class SimpleInterpolationFunctor {
        public final float minRate;
        public final float maxRate;

        public SimpleInterpolationFunctor(float minRate, float maxRate) {
            this.minRate = minRate;
            this.maxRate = maxRate;
        }

        public float interpolate(float from, float to, float dtSec, float random01) {
            float rate = minRate + (maxRate - minRate) * random01;
            return from + (to - from) * Math.min(1f, rate * dtSec);
        }
    }

    public final Signal<Event> onChange = new Signal<>();
    private final Random myRandom = new Random();
    private final Timer myTimer = new Timer(40);
    private final EventListener<Event> onTick = e -> step(myTimer.getDelta() / 1000f);
    private SimpleInterpolationFunctor myFunctor = new SimpleInterpolationFunctor(0.125f, 0.5f);
    private float myValue;
    private float myBaseValue;
    private float myRadius;
    private float myTarget;
    private float myRandom01;
    private boolean myIsPlay;

    public DynamicWindSpeedGenerator() {
        myTimer.onTick.add(onTick);
    }

    public void setFps(int fps) {
        myTimer.setDelay(Math.max(1, 1000 / fps));
    }

    public float getValue() {
        return myValue;
    }

    public void setBaseValue(float value) {
        myBaseValue = value;
        if (!myIsPlay) myValue = value;
        pickTarget();
    }

    public void setRadius(float value) {
        myRadius = value;
        pickTarget();
    }

    public void setInterpolationFunctor(SimpleInterpolationFunctor functor) {
        myFunctor = functor;
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
        if (value) {
            myTimer.start();
        } else {
            myTimer.stop();
        }
    }

    private void pickTarget() {
        myTarget = myBaseValue + myRadius * (2 * myRandom.nextFloat() - 1);
        myRandom01 = myRandom.nextFloat();
    }

    void step(float dtSec) {
        myValue = myFunctor.interpolate(myValue, myTarget, dtSec, myRandom01);
        if (Math.abs(myTarget - myValue) <= Math.max(0.01f, myRadius * 0.05f)) pickTarget();
        onChange.dispatch(new Event("change"));
    }

    public void dispose() {
        myTimer.stop();
        myTimer.onTick.remove(onTick);
    }
}
