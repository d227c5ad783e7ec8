package rs.lib.mp.display;

import rs.lib.mp.color.ColorTransform;

/**
 * A node of the display list: position, scale, rotation, alpha, visibility, colour transform and
 * the stage it is on. Nothing is drawn (the renderer is a stand-in); the list, the geometry and the
 * hit tests are real.
 */
public class DisplayObject {
    public String name;
    public Container parent;
    /**
     * Depth in pixels, NaN when unset.
     */
    public float pseudoZ = Float.NaN;
    /**
     * Depth in meters, NaN when unset.
     */
    public float distance = Float.NaN;

    private Stage myStage;
    private float myX;
    private float myY;
    private float myScaleX = 1;
    private float myScaleY = 1;
    private float myRotation;
    private float myAlpha = 1;
    private boolean myIsVisible = true;
    private boolean myIsInteractive;
    private boolean myIsDisposed;
    private float[] myColorTransform;

    public float getX() { return myX; }
    public void setX(float value) { myX = value; }
    public float getY() { return myY; }
    public void setY(float value) { myY = value; }
    public float getScaleX() { return myScaleX; }
    public void setScaleX(float value) { myScaleX = value; }
    public float getScaleY() { return myScaleY; }
    public void setScaleY(float value) { myScaleY = value; }

    /**
     * Radians.
     */
    public float getRotation() { return myRotation; }
    public void setRotation(float value) { myRotation = value; }
    public float getAlpha() { return myAlpha; }
    public void setAlpha(float value) { myAlpha = value; }
    public boolean isInteractive() { return myIsInteractive; }
    public void setInteractive(boolean value) { myIsInteractive = value; }
    public boolean isDisposed() { return myIsDisposed; }

    public boolean isVisible() { return myIsVisible; }

    public void setVisible(boolean value) {
        if (myIsVisible == value) return;
        myIsVisible = value;
        updateStageState();
    }

    public float getWidth() { return 0; }
    public float getHeight() { return 0; }

    public Stage getStage() { return myStage; }

    /**
     * Children follow their parent's stage; doStageAdded and doStageRemoved mark the changes.
     */
    public void setStage(Stage stage) {
        if (myStage == stage) return;
        if (myStage != null) doStageRemoved();
        myStage = stage;
        if (stage != null) doStageAdded();
        updateStageState();
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    /**
     * Called after the stage or visibility changed.
     */
    protected void updateStageState() {
    }

    public rs.lib.mp.thread.ThreadController getThreadController() {
        Stage stage = getStage();
        return stage != null ? stage.getThreadController() : rs.lib.mp.Mp.getMainThreadController();
    }

    /**
     * The object's own colour transform (see ColorTransform), created on first use; call
     * applyColorTransform after changing it.
     */
    public float[] requestColorTransform() {
        if (myColorTransform == null) myColorTransform = ColorTransform.create();
        return myColorTransform;
    }

    public float[] getColorTransform() {
        return myColorTransform;
    }

    public void setColorTransform(float[] value) {
        if (value == null) {
            myColorTransform = null;
        } else {
            System.arraycopy(value, 0, requestColorTransform(), 0, value.length);
        }
        applyColorTransform();
    }

    /**
     * Hook for the renderer; the stand-in draws nothing, so the transform is only kept.
     */
    public void applyColorTransform() {
    }

    /**
     * Converts a point in the parent's coordinates into this object's own.
     */
    public void parentToLocal(Point p) {
        float dx = p.x - myX;
        float dy = p.y - myY;
        if (myRotation != 0) {
            double c = Math.cos(-myRotation);
            double s = Math.sin(-myRotation);
            float rx = (float) (dx * c - dy * s);
            dy = (float) (dx * s + dy * c);
            dx = rx;
        }
        p.x = myScaleX == 0 ? 0 : dx / myScaleX;
        p.y = myScaleY == 0 ? 0 : dy / myScaleY;
    }

    /**
     * The deepest visible interactive object under the local point, or null.
     */
    public DisplayObject hitTest(float localX, float localY) {
        if (!myIsVisible || !myIsInteractive) return null;
        return localX >= 0 && localY >= 0 && localX < getWidth() && localY < getHeight() ? this : null;
    }

    public void dispose() {
        if (myIsDisposed) return;
        doBeforeChildrenDispose();
        disposeChildren();
        myIsDisposed = true;
        doDispose();
    }

    void disposeChildren() {
    }

    protected void doBeforeChildrenDispose() {
    }

    protected void doDispose() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (name != null ? "(" + name + ")" : "");
    }
}
