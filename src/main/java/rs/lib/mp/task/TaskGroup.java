package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/**
 * Runs its children and finishes when all of them have finished. A "successive" child starts only
 * after every child added before it has finished; other children start at once. A child added
 * with canFail=true may fail without failing the group; any other failing child fails the group
 * with its error. Children may be added while the group runs.
 */
public class TaskGroup extends LoadTask {
    public static final String SUCCESSIVE = "successive";
    public static final String PARALLEL = "parallel";

    private static final class Child {
        final Task task;
        final boolean canFail;
        final boolean successive;

        Child(Task task, boolean canFail, boolean successive) {
            this.task = task;
            this.canFail = canFail;
            this.successive = successive;
        }
    }

    private final List<Child> myChildren = new ArrayList<>();
    private boolean myIsWatcher;

    private final EventListener<Event> onChildFinish = e -> onChildFinish(((TaskEvent) e).getTask());

    private final EventListener<Event> onChildError = e -> {
        if (myIsWatcher) {
            onErrorSignal.dispatch((TaskEvent) e);
        }
    };

    /** A watcher never finishes by itself; its children's errors go to its onErrorSignal. */
    public void setWatcher(boolean value) {
        myIsWatcher = value;
    }

    public void add(Task task) {
        add(task, false, PARALLEL);
    }

    public void add(Task task, boolean canFail) {
        add(task, canFail, PARALLEL);
    }

    public void add(Task task, boolean canFail, String mode) {
        if (task == null) {
            throw new IllegalArgumentException("task is null");
        }
        task.parent = this;
        myChildren.add(new Child(task, canFail, SUCCESSIVE.equals(mode)));
        task.onFinishSignal.add(onChildFinish);
        task.onErrorSignal.add(onChildError);
        if (isRunning()) {
            startChildren();
        }
    }

    @Override
    void afterStart() {
        startChildren();
        checkComplete();
    }

    @Override
    protected void doRetry(boolean mandatory) {
        // Failed and cancelled children are retried in place.
        for (Child c : new ArrayList<>(myChildren)) {
            if (c.task.isStarted() && (c.task.getError() != null || c.task.isCancelled())) {
                c.task.onFinishSignal.add(onChildFinish);
                c.task.retry(mandatory, false);
            }
        }
        afterStart();
    }

    @Override
    protected void doCancel() {
        for (Child c : new ArrayList<>(myChildren)) {
            if (!c.task.isFinished()) {
                c.task.onFinishSignal.remove(onChildFinish);
                if (c.task.isStarted()) {
                    c.task.cancel();
                }
            }
        }
    }

    @Override
    protected void doDispose() {
        for (Child c : myChildren) {
            c.task.dispose();
        }
    }

    private void startChildren() {
        boolean blocked = false;
        for (Child c : new ArrayList<>(myChildren)) {
            if (!isRunning()) {
                return;
            }
            if (!c.task.isStarted() && !(c.successive && blocked)) {
                c.task.start();
            }
            if (!c.task.isFinished()) {
                blocked = true;
            }
        }
    }

    private void onChildFinish(Task task) {
        if (isFinished()) {
            return;
        }
        Child child = null;
        for (Child c : myChildren) {
            if (c.task == task) {
                child = c;
            }
        }
        if (child == null) {
            return;
        }
        if (task.getError() != null && !child.canFail && !myIsWatcher) {
            doCancel();
            errorFinish(task.getError());
            return;
        }
        if (isRunning()) {
            startChildren();
            checkComplete();
        }
    }

    private void checkComplete() {
        if (myIsWatcher || !isRunning() || isFinished()) {
            return;
        }
        for (Child c : myChildren) {
            if (!c.task.isFinished()) {
                return;
            }
        }
        done();
    }
}
