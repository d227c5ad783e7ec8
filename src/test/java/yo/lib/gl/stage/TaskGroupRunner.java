/*
 * Starts a task, then up to 500 times sleeps 10 ms and drains the Robolectric main looper,
 * stopping once the task finishes; it returns without failing if time runs out.
 */
package yo.lib.gl.stage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import rs.lib.mp.task.Task;

final class TaskGroupRunner {
    static void run(Task task) {
        task.start();
        try {
            for (int i = 0; i < 500 && !task.isFinished(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
