package yo.lib.mp.model.location;

/**
 * Location id forms: a geoname id may come with a "gn:" prefix; "#home" stands for the home location.
 */
public class LocationIds {
    public static final String HOME = "#home";
    private static final String PREFIX = "gn:";

    /** The bare id: "gn:2643743" and " 2643743 " both give "2643743"; null gives null. */
    public static String normalize(String id) {
        if (id == null) return null;
        id = id.trim();
        if (id.startsWith(PREFIX)) id = id.substring(PREFIX.length());
        return id;
    }

    /** A widget's location: none or "#home" is the home location, others are normalized. */
    public static String fromWidget(String id) {
        if (id == null || id.isEmpty() || HOME.equals(id)) return HOME;
        return normalize(id);
    }
}
