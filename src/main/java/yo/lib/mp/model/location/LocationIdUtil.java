/*
 * Passes ids to LocationIds.normalize, which trims them and strips the "gn:" prefix.
 */
package yo.lib.mp.model.location;

public class LocationIdUtil {
    public static String normalizeId(String id) {
        return LocationIds.normalize(id);
    }
}
