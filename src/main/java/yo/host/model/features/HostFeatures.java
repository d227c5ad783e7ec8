package yo.host.model.features;

/**
 * What this build of the app supports.
 */
public class HostFeatures {
    /**
     * The weather server answers forecast requests as well as current ones.
     */
    public static boolean isForecastSupported = true;
}
