/*
 * Names the stores a build can target; BuildInfo.store picks one.
 */
package yo.host.config;

public final class StoreInfo {
    public enum Store {
        GOOGLE, HUAWEI
    }

    private StoreInfo() {
    }
}
