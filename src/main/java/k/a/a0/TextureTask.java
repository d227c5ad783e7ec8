/*
 * Loads one image asset into a texture that the renderer creates, and finishes when the inner
 * TextureLoadTask finishes. doStart sets the inherited texture field before the load starts, then
 * passes the inner task's error or success on to this task.
 */
package k.a.a0;

import engine.core.texture.Texture;
import engine.core.texture.TextureLoadTask;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.TaskEvent;

/**
 * Loads a texture from an asset image.
 */
public class TextureTask extends BaseTextureTask {
    private final Renderer myRenderer;
    private final String myPath;

    public TextureTask(Renderer renderer, String path) {
        myRenderer = renderer;
        myPath = path;
        setName("TextureTask, path=" + path);
    }

    @Override
    protected void doStart() {
        Texture texture = myRenderer.createTexture();
        texture.name = myPath;
        this.texture = texture;
        TextureLoadTask task = new TextureLoadTask(texture, myPath, true);
        task.onFinishSignal.add((EventListener<TaskEvent>) e -> {
            // Ignores the inner result if this task has already finished by other means, so it
            // never finishes twice.
            if (isFinished()) return;
            if (task.getError() != null) errorFinish(task.getError());
            else done();
        });
        task.start();
    }
}
