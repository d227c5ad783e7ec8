/*
 * A container that passes a ticker's ticks to doTick along with the tick's delta. Ticking needs
 * both a ticker and play switched on. setPlay and setTicker both end in updateTicking, which adds
 * or removes the one shared onTick listener, so the two calls may come in either order. Disposing
 * detaches the actor from its ticker.
 */
package rs.lib.gl.actor;

import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Ticker;

/**
 * A display object that acts over time: it shows its skin and, while playing with a ticker, gets
 * doTick(deltaMs) on each tick.
 */
public class Actor extends Container {
    private Ticker myTicker;
    /**
     * A single listener instance, so remove finds the same object that add registered.
     */
    private final EventListener<Event> onTick = e -> doTick(myTicker.getDelta());
    private boolean myIsPlay;

    public Actor(DisplayObject skin) {
        if (skin != null) addChild(skin);
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
        updateTicking();
    }

    public void setTicker(Ticker ticker) {
        if (myTicker == ticker) return;
        if (myTicker != null) myTicker.onTick.remove(onTick);
        myTicker = ticker;
        updateTicking();
    }

    private void updateTicking() {
        if (myTicker == null) return;
        if (myIsPlay) {
            myTicker.onTick.add(onTick);
        } else {
            myTicker.onTick.remove(onTick);
        }
    }

    protected void doTick(float deltaMs) {
    }

    @Override
    protected void doDispose() {
        setTicker(null);
    }
}
