/*
 * A display object whose size is the width and height of its current texture region; setRegion
 * swaps the shown image.
 */
package engine.core.gl;

import rs.lib.mp.display.DisplayObject;

/**
 * A display object showing a texture region at its size.
 */
public class Sprite extends DisplayObject {
    private TextureRegion myRegion;

    public Sprite(TextureRegion region) {
        myRegion = region;
    }

    public TextureRegion getRegion() {
        return myRegion;
    }

    public void setRegion(TextureRegion region) {
        myRegion = region;
    }

    @Override
    public float getWidth() {
        // Without a region, the sprite measures 0 by 0.
        return myRegion != null ? myRegion.width : 0;
    }

    @Override
    public float getHeight() {
        return myRegion != null ? myRegion.height : 0;
    }
}
