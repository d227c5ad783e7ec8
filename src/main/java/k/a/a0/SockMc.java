package k.a.a0;

import engine.core.gl.Sprite;
import engine.core.gl.TextureRegion;

/**
 * The wind-sock movie clip: a sprite that shows one of its frames at a time. stop() halts its own
 * timeline, so only a ClipPlayer changes the frame.
 */
public class SockMc extends Sprite {
    private final TextureRegion[] myFrames;
    private int myCurrentFrame;
    private boolean myIsPlaying = true;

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

    public boolean isPlaying() {
        return myIsPlaying;
    }

    public void stop() {
        myIsPlaying = false;
    }

    public void gotoAndStop(int frame) {
        myIsPlaying = false;
        showFrame(frame);
    }

    private void showFrame(int frame) {
        if (myFrames.length == 0) return;
        myCurrentFrame = ((frame % myFrames.length) + myFrames.length) % myFrames.length;
        setRegion(myFrames[myCurrentFrame]);
    }
}
