package rs.lib.mp;

/**
 * A unit of work posted to a thread controller.
 */
public interface MpRunnable {
    void run();
}
