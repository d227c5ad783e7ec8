package kit.base.display;

import rs.lib.mp.display.Container;

/**
 * A container that draws its own shapes; it counts as content even with no children.
 */
public class DrawingContainer extends Container {
}
