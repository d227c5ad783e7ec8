package kit.base.display;

import rs.lib.gl.i.Sprite;

/**
 * A rectangle of one colour (0xRRGGBB), its size set with setSize.
 */
public class ColorBox extends Sprite {
    private int myColor;

    public void setColor(int value) {
        myColor = value;
    }
}
