package rs.lib.mp.task;

import rs.lib.mp.RsError;

/**
 * Runs doRun() on its own thread and finishes on the task's thread controller: with the RsError
 * doRun() throws, or with an "error" RsError for any other exception.
 */
public class WorkTask extends Task {

    protected void doRun() throws Exception {
    }

    @Override
    protected void doStart() {
        new Thread(() -> {
            RsError error = null;
            try {
                doRun();
            } catch (RsError e) {
                error = e;
            } catch (Exception e) {
                error = new RsError("error", "Error", e.getMessage());
            }
            final RsError finalError = error;
            getThreadController().post(() -> {
                if (isFinished()) {
                    return;
                }
                if (finalError != null) {
                    errorFinish(finalError);
                } else {
                    done();
                }
            });
        }, "WorkTask " + getName()).start();
    }
}
