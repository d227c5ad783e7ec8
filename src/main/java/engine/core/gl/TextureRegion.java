/*
 * Names a rectangle of a texture by its offset and size.
 */
package engine.core.gl;

import engine.core.texture.Texture;

/**
 * A rectangle of a texture, in texture pixels.
 */
public class TextureRegion {
    public final Texture texture;
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public TextureRegion(Texture texture) {
        // Covers the whole texture at the size it has now; later changes to the texture's size are
        // not followed.
        this(texture, 0, 0, texture.width, texture.height);
    }

    public TextureRegion(Texture texture, int x, int y, int width, int height) {
        this.texture = texture;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
