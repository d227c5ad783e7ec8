package k.a.a0;

import engine.core.texture.Texture;
import rs.lib.mp.Mp;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;

/**
 * Stand-in for the GL renderer: it owns the stage and the render thread controller and makes
 * textures, but draws nothing (no GL context; textures keep their sizes). The render thread is the
 * main thread.
 */
public class Renderer {
    private final ThreadController myThreadController;
    public final Stage stage;
    /**
     * Dispatched after a lost GL context comes back; never with the stand-in.
     */
    public final Signal<Object> onContextRestored = new Signal<>();
    private boolean myIsAnimationDisabled;

    public Renderer() {
        myThreadController = Mp.getMainThreadController();
        stage = new Stage(this);
        myThreadController.getRenderLoop().addStage(stage);
    }

    public ThreadController getThreadController() {
        return myThreadController;
    }

    public Texture createTexture() {
        return new Texture();
    }

    public boolean isAnimationDisabled() {
        return myIsAnimationDisabled;
    }

    public void setAnimationDisabled(boolean value) {
        myIsAnimationDisabled = value;
    }
}
