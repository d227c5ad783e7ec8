/*
 * A mutable scale and pan for a landscape. The copy constructor and assign copy the pan
 * coordinates into this instance's own Point.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.mp.display.Point;

public final class LandscapeTransform {
    public float scale = 1.0f;
    private Point pan = new Point(.0f, .0f);

    public LandscapeTransform() {
    }

    public LandscapeTransform(LandscapeTransform source) {
        assign(source);
    }

    public final void assign(LandscapeTransform t) {
        pan.x = t.pan.x;
        pan.y = t.pan.y;
        scale = t.scale;
    }

    public final Point getPan() {
        return this.pan;
    }

    public final void setPan(Point pan) {
        // Stores the given Point itself, so the caller and this transform share it.
        this.pan = pan;
    }

    @Override
    public String toString() {
        return "scale=" + this.scale + ", pan=" + this.pan.x + ", " + this.pan.y;
    }
}
