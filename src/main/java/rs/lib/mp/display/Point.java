/*
 * A mutable x, y pair that Container.hitTest reuses, with parentToLocal rewriting it in place.
 */
package rs.lib.mp.display;

public class Point {
    public float x;
    public float y;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + y + "]";
    }
}
