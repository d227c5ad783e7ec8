package rs.lib.gl.l;

import engine.core.texture.Texture;
import rs.lib.gl.texture.TextureAtlas;

/**
 * The sky's atlas (clouds, sun, moon).
 */
public class SkyAtlas extends TextureAtlas {
    public SkyAtlas(Texture texture) {
        super(texture);
    }
}
