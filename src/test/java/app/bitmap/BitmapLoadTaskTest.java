/*
 * Robolectric tests for BitmapLoadTask. They load a PNG and a JPEG written to a temporary folder,
 * an asset and a drawable resource, and check the decoded PixelBuffer. They also check the error
 * message and details for missing, undecodable and non-image sources, that a cancelled load leaves
 * its buffer unloaded, and that the task fails when no BitmapManager exists. setUp makes a manager
 * before each test. run() starts a task, keeps the buffer its finish listener sees, and pumps the
 * main looper until the task finishes.
 */
package app.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import rs.lib.mp.Logger;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.TaskEvent;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoadTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PixelBuffer loaded;

    @Before
    public void setUp() {
        // Only the constructor's effect is needed. noManagerFails clears the static ourInstance
        // field, so the task must depend on the instance set here.
        new BitmapManager(RuntimeEnvironment.getApplication());
    }

    /**
     * The image is a 5×3 all-red bitmap. PNG keeps the pixels exact, so the first pixel can be
     * compared with RED. JPEG is lossy, so its test checks only the width.
     */
    private File writeImage(String name, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    private BitmapLoadTask run(BitmapLoadTask task) throws Exception {
        // The buffer is captured inside the finish listener because, as
        // pngFileLoadsIntoPixelBuffer asserts, getPixelBuffer returns null once the task has
        // finished.
        task.onFinishSignal.add((EventListener<TaskEvent>) e -> loaded = task.getPixelBuffer());
        task.start();
        // The task finishes asynchronously. Each of up to 500 rounds sleeps 10 ms and then runs
        // whatever was posted to the main looper, so the wait is about 5 s before the assertion
        // below fails.
        for (int i = 0; i < 500 && !task.isFinished(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(task.isFinished());
        return task;
    }

    @Test
    public void pngFileLoadsIntoPixelBuffer() throws Exception {
        File file = writeImage("a.png", Bitmap.CompressFormat.PNG);
        BitmapLoadTask task = run(new BitmapLoadTask(file.getPath(), false));
        assertNull(task.getError());
        assertEquals(5, loaded.getWidth());
        assertEquals(3, loaded.getHeight());
        assertEquals(Color.RED, loaded.getPixels()[0]);
        assertNull(task.getPixelBuffer());
        // The key is built from the same path and asset flag as the task's, so release targets the
        // buffer the task loaded. The looper must be idled before the buffer reports itself
        // unloaded.
        String key = BitmapManager.createKey(file.getPath(), false);
        loaded.release(key);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loaded.isLoaded());
    }

    @Test
    public void jpegFileAssetAndResourceDecode() throws Exception {
        File file = writeImage("b.jpg", Bitmap.CompressFormat.JPEG);
        BitmapLoadTask task = run(new BitmapLoadTask(file.getPath(), false));
        assertNull(task.getError());
        assertEquals(5, loaded.getWidth());
        // With true, "star.png" is read as an asset, which decodes 4 pixels wide. The drawable
        // resource below decodes 24 wide.
        task = run(new BitmapLoadTask("star.png", true));
        assertNull(task.getError());
        assertEquals(4, loaded.getWidth());
        task = run(new BitmapLoadTask(RuntimeEnvironment.getApplication(), yo.app.R.drawable.ic_airport_24px));
        assertNull(task.getError());
        assertEquals(24, loaded.getWidth());
    }

    @Test
    public void missingAndUndecodableFilesFail() throws Exception {
        // in a missing folder, as Robolectric's decodeFile creates an empty file for a missing path
        BitmapLoadTask task = run(new BitmapLoadTask(new File(folder.getRoot(), "no/none.jpg").getPath(), false));
        assertEquals("Landscape load error", task.getError().getMessage());
        assertTrue(task.getError().getDetails().startsWith("Bitmap file missing"));
        File text = folder.newFile("c.jpg");
        java.nio.file.Files.write(text.toPath(), "not an image".getBytes());
        task = run(new BitmapLoadTask(text.getPath(), false));
        // The file exists but holds text, so decoding yields no bitmap and the details say so.
        assertEquals("Bitmap is null, but file exists", task.getError().getDetails());
        // The folder exists here, so the decode makes the empty file described above and the task
        // reports the general "Bitmap load error" instead of a missing file.
        task = run(new BitmapLoadTask(new File(folder.getRoot(), "none.png").getPath(), false));
        assertEquals("Bitmap load error", task.getError().getMessage());
        // a resource that is no image has no path to tell about
        task = run(new BitmapLoadTask(RuntimeEnvironment.getApplication(), yo.app.R.layout.main_fragment));
        assertEquals("Bitmap file missing, myPath=null", task.getError().getDetails());
    }

    @Test
    public void cancelledLoadReleasesBuffer() throws Exception {
        File file = writeImage("d.png", Bitmap.CompressFormat.PNG);
        String key = BitmapManager.createKey(file.getPath(), false);
        BitmapLoadTask task = new BitmapLoadTask(file.getPath(), false);
        // The wait below ends when Logger's running-thread count drops back to this value, meaning
        // the task's worker thread has ended after cancel. A final idle then runs anything that
        // thread posted.
        int running = Logger.runningThreadCount;
        task.start();
        task.cancel();
        for (int i = 0; i < 500 && Logger.runningThreadCount > running; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(task.getPixelBuffer());
        // A buffer obtained with the same 5×3 size and key is not loaded, so the cancelled load
        // left nothing held under that key.
        assertFalse(PixelBuffer.obtain(5, 3, key).isLoaded());
    }

    @Test
    public void noManagerFails() throws Exception {
        // Reflection empties the manager's static instance so that the task finds no manager. The
        // next test's setUp makes a new one.
        java.lang.reflect.Field f = BitmapManager.class.getDeclaredField("ourInstance");
        f.setAccessible(true);
        f.set(null, null);
        BitmapLoadTask task = run(new BitmapLoadTask("star.png", true));
        assertEquals("BitmapManager is not initialized yet", task.getError().getMessage());
    }
}
