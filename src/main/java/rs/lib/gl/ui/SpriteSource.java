/*
 * Wraps an atlas and turns region names into new sprites on demand. dispose only sets a flag, and
 * after it createSprite throws IllegalStateException.
 */
package rs.lib.gl.ui;

import engine.core.gl.Sprite;
import engine.core.gl.TextureRegion;
import rs.lib.gl.texture.TextureAtlas;

/**
 * Makes sprites from the regions of an atlas.
 */
public class SpriteSource {
    public interface Callback {
        void onReady(SpriteSource source);
    }

    public final TextureAtlas atlas;
    private boolean myIsDisposed;

    public SpriteSource(TextureAtlas atlas) {
        this.atlas = atlas;
    }

    /**
     * Null for a name the atlas lacks.
     */
    public Sprite createSprite(String regionName) {
        if (myIsDisposed) throw new IllegalStateException("SpriteSource is disposed");
        TextureRegion region = atlas.getRegion(regionName);
        // Each call makes a new sprite over the same shared region.
        return region != null ? new Sprite(region) : null;
    }

    public void dispose() {
        myIsDisposed = true;
    }
}
