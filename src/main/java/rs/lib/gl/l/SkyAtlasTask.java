/*
 * Loads an atlas the same way as AtlasLoadTask but builds a SkyAtlas through the createAtlas hook.
 * The cast in getAtlas holds because createAtlas is the only source of the atlas. planIndex is a
 * public field that the caller sets.
 */
package rs.lib.gl.l;

import engine.core.texture.Texture;
import k.a.a0.Renderer;
import rs.lib.gl.texture.AtlasLoadTask;
import rs.lib.gl.texture.TextureAtlas;

public class SkyAtlasTask extends AtlasLoadTask {
    /**
     * The order of this load among the stage's resources.
     */
    public int planIndex;

    public SkyAtlasTask(Renderer renderer, String path) {
        super(renderer, path);
    }

    @Override
    protected TextureAtlas createAtlas(Texture texture) {
        return new SkyAtlas(texture);
    }

    @Override
    public SkyAtlas getAtlas() {
        return (SkyAtlas) super.getAtlas();
    }
}
