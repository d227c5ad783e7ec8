package rs.lib.mp.task;

/**
 * A task that loads something. TaskGroup and LoadTaskGroup are load tasks too.
 */
public class LoadTask extends Task {
}
