/*
 * A container with its own width and height, which stay NaN until setSize is called, and a
 * validity flag that controls layout. setSize marks the layout stale, lays it out at once through
 * apply and then dispatches onResize. invalidate on its own only asks the render loop for a frame
 * while on a stage. Content visibility follows updateStageState, and setPlay sets both play flags
 * and tells subclasses through doContentPlay.
 */
package rs.lib.gl.i;

import rs.lib.mp.display.Container;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.Signal;

/**
 * A container that lays itself out: an explicit size, invalidate/apply around doLayout, content
 * visibility (visible and on a stage), play state and a clip rectangle.
 */
public class Sprite extends Container {
    public final Signal<Object> onResize = new Signal<>();
    protected boolean myIsContentVisible = false;
    protected boolean myIsPlay = true;
    protected boolean myIsContentPlay = true;
    /**
     * NaN means no size has been set yet. Because equal treats two NaNs as the same, setSize(NaN,
     * NaN) on a new sprite does nothing.
     */
    private float myWidth = Float.NaN;
    private float myHeight = Float.NaN;
    private boolean myIsValid = false;
    private Rectangle myClipRect;

    public void setSize(float width, float height) {
        if (equal(myWidth, width) && equal(myHeight, height)) return;
        myWidth = width;
        myHeight = height;
        invalidate();
        apply();
        onResize.dispatch(null);
    }

    private static boolean equal(float a, float b) {
        // Needed because NaN == NaN is false in Java.
        return a == b || (Float.isNaN(a) && Float.isNaN(b));
    }

    @Override
    public float getWidth() {
        return myWidth;
    }

    @Override
    public float getHeight() {
        return myHeight;
    }

    /**
     * On a stage, the next frame applies it.
     */
    public void invalidate() {
        myIsValid = false;
        if (getStage() != null) getThreadController().getRenderLoop().requestFrame();
    }

    /**
     * Lays out once after an invalidate.
     */
    public void apply() {
        if (myIsValid) return;
        myIsValid = true;
        doLayout();
    }

    protected void doLayout() {
    }

    public boolean isContentVisible() {
        return myIsContentVisible;
    }

    protected void setContentVisible(boolean value) {
        if (myIsContentVisible == value) return;
        myIsContentVisible = value;
        doContentVisible(value);
    }

    protected void doContentVisible(boolean value) {
    }

    @Override
    protected void updateStageState() {
        // Content counts as visible only while the sprite is visible and attached to a stage. The
        // setter skips unchanged values, so doContentVisible runs only on a real change.
        setContentVisible(isVisible() && getStage() != null);
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
        myIsContentPlay = value;
        doContentPlay(value);
    }

    protected void doContentPlay(boolean value) {
    }

    public void setClipRect(Rectangle value) {
        myClipRect = value;
    }
}
