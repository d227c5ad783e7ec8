package rs.lib.mp.display;

import k.a.a0.Renderer;
import rs.lib.pixi.InteractionManagerImpl;

/**
 * The root of the display list; its size is the surface size.
 */
public class Stage extends Container {
    private final Renderer myRenderer;
    private final InteractionManagerImpl myInteractionManager;
    private float myWidth;
    private float myHeight;

    public Stage(Renderer renderer) {
        myRenderer = renderer;
        myInteractionManager = new InteractionManagerImpl(this);
        setStage(this);
    }

    @Override
    public rs.lib.mp.thread.ThreadController getThreadController() {
        return myRenderer.getThreadController();
    }

    public Renderer getRenderer() {
        return myRenderer;
    }

    public Renderer getRenderContext() {
        return myRenderer;
    }

    public InteractionManagerImpl getInteractionManager() {
        return myInteractionManager;
    }

    public void setSize(float width, float height) {
        myWidth = width;
        myHeight = height;
    }

    @Override
    public float getWidth() {
        return myWidth;
    }

    @Override
    public float getHeight() {
        return myHeight;
    }

    public boolean isPortrait() {
        return myHeight > myWidth;
    }

    /**
     * Lays out every Sprite of the tree again, parents before children.
     */
    public void invalidateAll() {
        applyTree(this, true);
    }

    /**
     * Applies the pending invalidates of the tree, parents before children: the layout pass of a
     * frame.
     */
    public void validate() {
        applyTree(this, false);
    }

    private static void applyTree(DisplayObject ob, boolean invalidate) {
        if (ob instanceof rs.lib.gl.i.Sprite) {
            if (invalidate) ((rs.lib.gl.i.Sprite) ob).invalidate();
            ((rs.lib.gl.i.Sprite) ob).apply();
        }
        if (ob instanceof Container) {
            for (DisplayObject child : ((Container) ob).getChildren()) applyTree(child, invalidate);
        }
    }
}
