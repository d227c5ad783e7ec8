package rs.lib.mp.task;

import rs.lib.mp.event.Event;

/**
 * Event of a task's signals. For an error event, consuming it keeps the task waiting (not
 * finished) until getErrorHandler().resume() retries it.
 */
public class TaskEvent extends Event {
    private final Task myTask;

    public TaskEvent(String type, Task task) {
        super(type);
        myTask = task;
    }

    public Task getTask() {
        return myTask;
    }

    public ErrorHandler getErrorHandler() {
        return new ErrorHandler(myTask);
    }

    public static class ErrorHandler {
        private final Task myTask;

        public ErrorHandler(Task task) {
            myTask = task;
        }

        public void resume(boolean mandatory, boolean launchActivity) {
            myTask.retry(mandatory, launchActivity);
        }
    }
}
