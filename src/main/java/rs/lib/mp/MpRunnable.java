package rs.lib.mp;

/**
 * A unit of work posted to a thread controller. Also known to callers as RsRunnable.
 */
public interface MpRunnable {
    void run();
}
