/*
 * A process-wide map from normalized id to info, guarded by locking on the map itself. get and
 * find are the same lookup, a null id gives null, and put replaces any earlier info with that id.
 */
package yo.lib.mp.model.location;

import java.util.HashMap;
import java.util.Map;

/** The infos of the locations known to the app, by normalized id. */
public class LocationInfoCollection {
    private static final Map<String, LocationInfo> ourMap = new HashMap<>();

    public static LocationInfo get(String id) {
        return find(id);
    }

    public static LocationInfo find(String id) {
        if (id == null) return null;
        synchronized (ourMap) {
            return ourMap.get(LocationIds.normalize(id));
        }
    }

    public static void put(LocationInfo info) {
        synchronized (ourMap) {
            ourMap.put(info.getId(), info);
        }
    }
}
