/*
 * Keeps an ordered child list in step with each child's parent and stage. addChildAt takes a child
 * from its old parent before inserting it, and passes down this container's stage; removeChild
 * clears both. The container's size is the far edge of its scaled children. hitTest walks the
 * children from the top down, mapping the point into each child with parentToLocal.
 */
package rs.lib.mp.display;

import java.util.ArrayList;
import java.util.List;

/**
 * A display object with ordered children; the last child is on top.
 */
public class Container extends DisplayObject {
    private final ArrayList<DisplayObject> myChildren = new ArrayList<>();

    public List<DisplayObject> getChildren() {
        // The live list, not a copy; edits made through it skip the parent and stage updates.
        return myChildren;
    }

    public DisplayObject getChildAt(int index) {
        return myChildren.get(index);
    }

    public DisplayObject getChildByName(String name) {
        for (DisplayObject child : myChildren) {
            // The first match from the bottom wins; a null name throws NullPointerException.
            if (name.equals(child.name)) return child;
        }
        return null;
    }

    public void addChild(DisplayObject child) {
        addChildAt(child, myChildren.size());
    }

    /**
     * A child that has a parent is taken from it first.
     */
    public void addChildAt(DisplayObject child, int index) {
        // A child re-added to this same container is removed first, so the clamp below sees one
        // fewer child.
        if (child.parent != null) child.parent.removeChild(child);
        // With 3 children, index 7 appends at 3 and index -2 inserts at 0.
        index = Math.max(0, Math.min(index, myChildren.size()));
        myChildren.add(index, child);
        child.parent = this;
        if (getStage() != null) child.setStage(getStage());
    }

    public void removeChild(DisplayObject child) {
        if (!myChildren.remove(child)) return;
        child.parent = null;
        child.setStage(null);
    }

    @Override
    public void setStage(Stage stage) {
        super.setStage(stage);
        for (int i = 0; i < myChildren.size(); i++) {
            myChildren.get(i).setStage(stage);
        }
    }

    @Override
    public float getWidth() {
        float right = 0;
        // Measured from 0 and ignoring rotation: a child at x 10 with width 20 and scale 2 gives
        // 50.
        for (DisplayObject c : myChildren) right = Math.max(right, c.getX() + c.getWidth() * c.getScaleX());
        return right;
    }

    @Override
    public float getHeight() {
        float bottom = 0;
        for (DisplayObject c : myChildren) bottom = Math.max(bottom, c.getY() + c.getHeight() * c.getScaleY());
        return bottom;
    }

    /**
     * Children are tested from the top one down; the container itself answers only where no
     * child does and it is interactive.
     */
    @Override
    public DisplayObject hitTest(float localX, float localY) {
        if (!isVisible()) return null;
        Point p = new Point();
        for (int i = myChildren.size() - 1; i >= 0; i--) {
            DisplayObject child = myChildren.get(i);
            // Reset for each child, since parentToLocal rewrites p.
            p.x = localX;
            p.y = localY;
            child.parentToLocal(p);
            DisplayObject hit = child.hitTest(p.x, p.y);
            if (hit != null) return hit;
        }
        return super.hitTest(localX, localY);
    }

    @Override
    void disposeChildren() {
        while (!myChildren.isEmpty()) {
            // Each child is detached before it is disposed, so its stage is cleared first.
            DisplayObject child = myChildren.get(myChildren.size() - 1);
            removeChild(child);
            child.dispose();
        }
    }
}
