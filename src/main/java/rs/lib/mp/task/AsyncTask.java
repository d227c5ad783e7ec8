package rs.lib.mp.task;

/**
 * A group whose subclass adds its steps in doInit() and again in doRetry(mandatory).
 */
public class AsyncTask extends TaskGroup {
}
