package k.a.a0;

import engine.core.gl.Sprite;
import engine.core.gl.TextureRegion;

/**
 * The wind-sock movie clip: a sprite that shows one of its frames at a time. It has no timeline of
 * its own (stop() has nothing to halt), so only a ClipPlayer changes the frame.
 */
public class SockMc extends Sprite {
    private final TextureRegion[] myFrames;
    private int myCurrentFrame;

    public SockMc(TextureRegion[] frames) {
        super(frames.length != 0 ? frames[0] : null);
        myFrames = frames;
    }

    public int getTotalFrames() {
        return myFrames.length;
    }

    public int getCurrentFrame() {
        return myCurrentFrame;
    }

    public void stop() {
    }

    public void gotoAndStop(int frame) {
        if (myFrames.length == 0) return;
        myCurrentFrame = ((frame % myFrames.length) + myFrames.length) % myFrames.length;
        setRegion(myFrames[myCurrentFrame]);
    }
}
