package yo.host.config;

public final class StoreInfo {
    public enum Store {
        GOOGLE, HUAWEI, AMAZON, SAMSUNG, UNKNOWN
    }

    private StoreInfo() {
    }
}
