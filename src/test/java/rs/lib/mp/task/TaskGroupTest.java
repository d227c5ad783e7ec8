/*
 * Runs TaskGroup under Robolectric with StepTask children that log their start at once but post
 * their end, success or failure to the thread controller, so no child finishes until the main
 * looper is idled. One test checks that successive children run one after another and that the
 * group reports finish once, after both. The other checks that a consumed error holds both the
 * child and the group open until the error handler is resumed, while an optional child's failure
 * still lets the group succeed.
 */
package rs.lib.mp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.RsError;

@RunWith(RobolectricTestRunner.class)
public class TaskGroupTest {
    private static class StepTask extends Task {
        final List<String> log;
        final String name;
        boolean fail;

        StepTask(List<String> log, String name) {
            this.log = log;
            this.name = name;
        }

        @Override
        protected void doStart() {
            log.add("start " + name);
            // Posting rather than finishing inline keeps the child running after doStart returns,
            // until the test idles the main looper.
            getThreadController().post(() -> {
                log.add("end " + name);
                if (fail) {
                    errorFinish(new RsError("error", name + " failed"));
                } else {
                    done();
                }
            });
        }
    }

    @Test
    public void successiveChildrenRunInOrderAndGroupFinishesAfterThem() {
        List<String> log = new ArrayList<>();
        TaskGroup group = new TaskGroup();
        group.add(new StepTask(log, "a"), false, "successive");
        group.add(new StepTask(log, "b"), false, "successive");
        List<TaskEvent> finished = new ArrayList<>();
        group.onFinishCallback = finished::add;
        group.start();
        // Only "start a" is logged yet, because the second successive child waits for the first to
        // finish.
        assertEquals(1, log.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start a, end a, start b, end b]", log.toString());
        assertEquals(1, finished.size());
        assertTrue(group.isSuccess());
    }

    @Test
    public void consumedErrorWaitsForRetryAndOptionalChildMayFail() {
        List<String> log = new ArrayList<>();
        TaskGroup group = new TaskGroup();
        StepTask a = new StepTask(log, "a");
        a.fail = true;
        StepTask optional = new StepTask(log, "o");
        optional.fail = true;
        group.add(optional, true);
        group.add(a);
        List<TaskEvent> errors = new ArrayList<>();
        // Consuming the event keeps the failure from finishing a or the group, as the assertions
        // after idling check.
        a.onErrorSignal.add(e -> {
            errors.add((TaskEvent) e);
            ((TaskEvent) e).consume();
        });
        group.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, errors.size());
        assertFalse(a.isFinished());
        assertFalse(group.isFinished());
        a.fail = false;
        // Fail is cleared first, so when a runs again after the resume and the idle, it succeeds
        // and the group can finish.
        errors.get(0).getErrorHandler().resume(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isSuccess());
        assertTrue(group.isSuccess());
        assertTrue(optional.getError() != null);
    }
}
