package engine.core.task;

import rs.lib.mp.RsError;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskGroup;

/**
 * Runs a task and fails with a "timeout" error when it is not finished within timeoutMs; the task
 * is then cancelled.
 */
public class TimeoutTask extends TaskGroup {
    private final long myTimeoutMs;
    private final Task myTask;
    private Runnable myTimeout;

    public TimeoutTask(long timeoutMs, Task task) {
        myTimeoutMs = timeoutMs;
        myTask = task;
        setName("TimeoutTask, " + task.getName());
        add(task);
    }

    @Override
    protected void doStart() {
        myTimeout = getThreadController().postDelayed(myTimeoutMs, () -> {
            myTimeout = null;
            if (!isFinished()) {
                // The error comes first: the cancelled task would otherwise complete this group.
                errorFinish(new RsError("timeout", "Timeout", "task=" + myTask + ", timeoutMs=" + myTimeoutMs));
                myTask.cancel();
            }
            return kotlin.Unit.INSTANCE;
        });
    }

    @Override
    protected void doFinish(rs.lib.mp.task.TaskEvent e) {
        if (myTimeout != null) {
            getThreadController().cancel(myTimeout);
            myTimeout = null;
        }
    }
}
