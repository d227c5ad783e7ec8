package k.a.a0;

import engine.core.texture.Texture;
import rs.lib.mp.task.Task;

/**
 * A task whose result is a texture.
 */
public abstract class BaseTextureTask extends Task {
    public Texture texture;
}
