package rs.lib.gl.interaction;

import rs.lib.mp.display.DisplayObject;

public class Interaction {
    /**
     * True when dob is the ancestor itself or lies inside it.
     */
    public static boolean contains(DisplayObject ancestor, DisplayObject dob) {
        for (DisplayObject ob = dob; ob != null; ob = ob.parent) {
            if (ob == ancestor) return true;
        }
        return false;
    }
}
