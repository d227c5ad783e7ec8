package rs.lib.gl.l;

import java.util.List;

import engine.core.gl.TextureRegion;
import k.a.a0.Renderer;
import rs.lib.gl.texture.AtlasLoadTask;
import rs.lib.gl.texture.TextureAtlas;

/**
 * Loads a clip: an atlas whose regions are the clip's frames, in the order of the description.
 */
public abstract class ClipTaskBase extends AtlasLoadTask {
    public ClipTaskBase(Renderer renderer, String path) {
        super(renderer, path);
    }

    /**
     * Null until loaded.
     */
    public TextureRegion[] getFrames() {
        TextureAtlas atlas = getAtlas();
        if (atlas == null) return null;
        List<String> names = atlas.getRegionNames();
        TextureRegion[] frames = new TextureRegion[names.size()];
        for (int i = 0; i < frames.length; i++) frames[i] = atlas.getRegion(names.get(i));
        return frames;
    }

    @Override
    protected void doDispose() {
        TextureAtlas atlas = getAtlas();
        if (atlas != null) atlas.dispose();
    }
}
