package rs.lib.mp.display;

/**
 * A finger position in stage pixels.
 */
public class TouchPoint {
    public float x;
    public float y;

    public TouchPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
