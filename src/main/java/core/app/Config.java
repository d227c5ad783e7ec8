package core.app;

/**
 * Device configuration. level is the device performance level from 1 (weak) to 4, judged by the
 * memory the app may use; content quality follows it.
 */
public class Config {
    public static int level = findLevel(Runtime.getRuntime().maxMemory());

    static int findLevel(long maxMemory) {
        long mb = maxMemory / (1024 * 1024);
        if (mb >= 512) return 4;
        if (mb >= 256) return 3;
        if (mb >= 128) return 2;
        return 1;
    }
}
