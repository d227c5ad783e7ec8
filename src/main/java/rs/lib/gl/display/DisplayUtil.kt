package rs.lib.gl.display

import rs.lib.mp.display.Container
import rs.lib.mp.display.DisplayObject

class DisplayUtil {
    companion object {
        /**
         * Follows a "/"-separated path of child names from the container; null when a step is missing.
         */
        fun findChildByPath(container: Container, path: String): DisplayObject? {
            var ob: DisplayObject = container
            for (name in path.split("/")) {
                if (name.isEmpty()) continue
                ob = (ob as? Container)?.getChildByName(name) ?: return null
            }
            return ob
        }

        fun getHeight(dob: DisplayObject): Float = dob.height
    }
}
