package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.app.R;
import yo.host.Host;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.SkyLandscape;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsStageAndSearchContainer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        YoStage stage = (YoStage) Host.geti().stage.getChildAt(0);
        assertNotNull(stage);
        assertSame(Host.geti().stage, stage.getStage());
        assertTrue(stage.getLandscape() instanceof SkyLandscape);
        assertTrue(Host.geti().isModelLoaded());

        ViewGroup searchContainer = activity.findViewById(R.id.search_container);
        assertEquals(0, searchContainer.getChildCount());
        activity.findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, searchContainer.getChildCount());
    }
}
