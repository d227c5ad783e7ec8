package rs.lib.mp.task;

/**
 * A group of tasks run in parallel; as a watcher it tracks tasks added at any time.
 */
public class CompositeTask extends TaskGroup {
}
