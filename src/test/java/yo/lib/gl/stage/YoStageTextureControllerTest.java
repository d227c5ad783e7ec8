/*
 * Robolectric test that a stage texture controller loads its textures through one task group and
 * releases them on dispose. It checks that repeated load requests give the same group and runs
 * that group by draining the main looper. It then checks atlas, region and texture sizes and frame
 * counts, and that dispose clears the atlas task and the load task.
 */
package yo.lib.gl.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bitmap.BitmapManager;
import k.a.a0.Renderer;
import rs.lib.mp.task.TaskGroup;

@RunWith(RobolectricTestRunner.class)
public class YoStageTextureControllerTest {
    @Test
    public void loadsStageTextures() throws Exception {
        // The instance is not kept, so only what its constructor does with the application context
        // matters here.
        new BitmapManager(RuntimeEnvironment.getApplication());
        YoStageTextureController controller = new YoStageTextureController(new Renderer());
        TaskGroup group = controller.requestLoadTask();
        // A second request must return the same group, not a new one.
        assertEquals(group, controller.requestLoadTask());
        group.start();
        // Same polling as TaskGroupRunner.run: at most 500 rounds of 10 ms, draining the main
        // looper so queued loading work runs.
        for (int i = 0; i < 500 && !group.isFinished(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(group.isFinished());
        assertNull(group.getError());
        assertEquals(64, controller.skyAtlasTask.getAtlas().texture.width);
        assertEquals(16, controller.skyAtlasTask.getAtlas().getRegion("moon").width);
        assertEquals(4, controller.landscapeShareTask.getFrames().length);
        assertEquals(2, controller.aircraftsTask.getFrames().length);
        assertEquals(32, controller.overcastTextureTask.texture.width);
        assertEquals(1, controller.rainbowTextureTask.texture.height);
        controller.dispose();
        assertNull(controller.skyAtlasTask);
        assertNull(controller.getLoadTask());
    }
}
