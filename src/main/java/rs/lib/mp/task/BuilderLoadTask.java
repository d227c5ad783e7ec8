package rs.lib.mp.task;

import rs.lib.mp.thread.ThreadController;

/**
 * Builds its task when started, on the given thread controller, and finishes with it.
 */
public class BuilderLoadTask extends TaskGroup {
    private final TaskBuilder myBuilder;

    public BuilderLoadTask(ThreadController threadController, TaskBuilder builder) {
        myBuilder = builder;
        setThreadController(threadController);
    }

    @Override
    protected void doStart() {
        getThreadController().checkThread();
        add(myBuilder.build());
    }
}
