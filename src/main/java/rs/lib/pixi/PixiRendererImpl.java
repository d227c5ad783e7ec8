package rs.lib.pixi;

import k.a.a0.Renderer;
import yo.lib.gl.stage.YoGLSurfaceView;

/**
 * The renderer stand-in bound to the surface view: the stage takes the view's size.
 */
public class PixiRendererImpl extends Renderer {
    private final YoGLSurfaceView mySurfaceView;

    public PixiRendererImpl(YoGLSurfaceView surfaceView) {
        mySurfaceView = surfaceView;
        surfaceView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> setSize(r - l, b - t));
        setSize(surfaceView.getWidth(), surfaceView.getHeight());
    }

    public YoGLSurfaceView getSurfaceView() {
        return mySurfaceView;
    }

    /**
     * Sizes the stage and the laid-out objects on it to the surface.
     */
    public void setSize(int width, int height) {
        if (width == 0 || height == 0) return;
        stage.setSize(width, height);
        for (rs.lib.mp.display.DisplayObject child : stage.getChildren()) {
            if (child instanceof rs.lib.gl.i.Sprite) ((rs.lib.gl.i.Sprite) child).setSize(width, height);
        }
    }
}
