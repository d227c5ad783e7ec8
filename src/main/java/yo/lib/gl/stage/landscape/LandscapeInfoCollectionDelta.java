/*
 * Groups landscape info deltas by landscape id, keeping each id's deltas in insertion order,
 * duplicates included.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;
import java.util.HashMap;

public final class LandscapeInfoCollectionDelta {
    private final HashMap<String, ArrayList<LandscapeInfoDelta>> map = new HashMap<>();

    public final HashMap<String, ArrayList<LandscapeInfoDelta>> getMap() {
        return this.map;
    }

    /**
     * The list is created on the first delta for an id; later deltas for that id are appended to
     * it.
     */
    public final void put(String landscapeId, LandscapeInfoDelta delta) {
        ArrayList<LandscapeInfoDelta> list = this.map.get(landscapeId);
        if (list == null) {
            list = new ArrayList<>();
            this.map.put(landscapeId, list);
        }
        list.add(delta);
    }
}
