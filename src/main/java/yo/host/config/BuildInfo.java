package yo.host.config;

public final class BuildInfo {
    /** The store this build is for. */
    public static StoreInfo.Store store = StoreInfo.Store.GOOGLE;

    private BuildInfo() {
    }
}
