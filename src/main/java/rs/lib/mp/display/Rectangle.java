/*
 * An axis-aligned float rectangle, given by its top-left corner and its size, with an intersection
 * test.
 */
package rs.lib.mp.display;

public class Rectangle {
    public float x;
    public float y;
    public float width;
    public float height;

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The overlap of the two rectangles; an empty rectangle at 0,0 when they do not overlap.
     */
    public Rectangle intersection(Rectangle r) {
        // Example: [0,0,10,10] and [5,5,10,10] give left 5, top 5, right 10 and bottom 10, so the
        // result is [5,5,5,5].
        float left = Math.max(x, r.x);
        float top = Math.max(y, r.y);
        float right = Math.min(x + width, r.x + r.width);
        float bottom = Math.min(y + height, r.y + r.height);
        // Edges that only touch count as no overlap: [0,0,10,10] and [10,0,5,5] give left 10 and
        // right 10.
        if (right <= left || bottom <= top) return new Rectangle(0, 0, 0, 0);
        return new Rectangle(left, top, right - left, bottom - top);
    }

    @Override
    public String toString() {
        return "[" + x + ", " + y + ", " + width + ", " + height + "]";
    }
}
