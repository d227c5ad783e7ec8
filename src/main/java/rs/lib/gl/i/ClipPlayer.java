/*
 * Moves a clip forward one frame per timer tick. setFps turns the rate into the timer delay, and
 * setPlay starts or stops the timer. update restarts the timer only while play is on and fps is
 * positive. When step passes the last frame, it wraps to frame 0 if looping and otherwise turns
 * play off.
 */
package rs.lib.gl.i;

import k.a.a0.SockMc;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Timer;

/**
 * Steps a clip's frames at fps while playing; with loop off it stops at the last frame.
 */
public class ClipPlayer {
    private final SockMc myClip;
    private final Timer myTimer = new Timer(1000);
    private final EventListener<Event> onTick = e -> step();
    private boolean myIsLoop;
    private boolean myIsPlay;
    private int myFps;

    public ClipPlayer(SockMc clip) {
        myClip = clip;
        myTimer.onTick.add(onTick);
    }

    public void setLoop(boolean value) {
        myIsLoop = value;
    }

    public void setFps(int value) {
        if (myFps == value) return;
        myFps = value;
        // The delay is an integer number of ms, so 24 fps gives 1000/24 = 41 ms. Above 1000 fps
        // the division gives 0, and the delay is held at 1.
        if (value > 0) myTimer.setDelay(Math.max(1, 1000 / value));
        update();
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
        update();
    }

    private void update() {
        if (myIsPlay && myFps > 0) {
            myTimer.stop();
            myTimer.start();
        } else {
            myTimer.stop();
        }
    }

    private void step() {
        int next = myClip.getCurrentFrame() + 1;
        if (next >= myClip.getTotalFrames()) {
            if (!myIsLoop) {
                setPlay(false);
                return;
            }
            next = 0;
        }
        myClip.gotoAndStop(next);
    }

    public void dispose() {
        myTimer.stop();
        myTimer.onTick.remove(onTick);
    }
}
