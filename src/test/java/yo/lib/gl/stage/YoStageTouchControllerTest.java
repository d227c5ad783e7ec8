/*
 * Robolectric tests that feed synthetic MotionEvents to the stage's GL surface view and check what
 * the touch controller does with them: the moment's time after drags and flings, going live on a
 * double tap, vertical swipe events, delayed single taps, and a photo landscape's pan and zoom.
 * Each test runs start, which launches MainActivity and waits for a landscape to load. The touch
 * helpers then share one event clock that moves 20 ms per event, and they drain the main looper
 * after each dispatch. Timed behaviour such as inertia and tap timeouts is moved on with idleFor
 * on the looper.
 */
package yo.lib.gl.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kit.base.display.ColorBox;
import rs.lib.Metrics;
import rs.lib.mp.event.CancellableEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.pixi.PixiRendererImpl;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.host.Host;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.location.moment.MomentController;

@RunWith(RobolectricTestRunner.class)
public class YoStageTouchControllerTest {
    private MainFragment fragment;
    /**
     * Surface view of the stage renderer; every synthetic event is dispatched to it.
     */
    private YoGLSurfaceView view;
    /**
     * Event clock in uptime milliseconds. start sets it, and each touch helper adds 20 ms, so a
     * test adds more to this field to fake a pause.
     */
    private long time;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Finds the main fragment in the content container, then waits up to 500 rounds of 10 ms. It
     * does not fail on timeout; later assertions do.
     */
    private void start(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        YoStage stage = yoStage();
        String id = intent.getStringExtra(MainActivity.EXTRA_LANDSCAPE_ID);
        // With no landscape id extra, it stops once any landscape is set. With a path extra, it
        // keeps waiting while the landscape is not yet a PhotoLandscape, because another landscape
        // may be set first.
        for (int i = 0; i < 500 && (id == null ? stage.getLandscape() == null : !(stage.getLandscape() instanceof PhotoLandscape)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        view = ((PixiRendererImpl) stage.getRenderer()).getSurfaceView();
        // Starting point of the event clock for the helpers below.
        time = SystemClock.uptimeMillis();
    }

    /**
     * Two fingers at x0 and x1 (y = 200); pointer is the index of the finger going down or up.
     */
    private void touch2(int action, int pointer, float x0, float x1) {
        // Each event comes 20 ms after the last one, plus whatever the test added to time.
        time += 20;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The pointer index goes into the action's index bits. For example, ACTION_POINTER_DOWN
        // with pointer 1 says the second finger went down.
        int a = action | (pointer << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Two pointers with precision 1 and no meta, button, device, edge, source or flag bits.
        // Down time equals event time.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, a, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Draining the looper here lets handlers the view posted run before the next event.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        time += 20;
        // Single-pointer event at (x, y) with no meta state; its down time equals its event time.
        MotionEvent me = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(me);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MomentController moment() {
        return yoStage().getStageModel().momentModel.momentController;
    }

    @Test
    public void dragMovesTimeAndDoubleTapGoesLive() {
        moment().setInstantLocalTimeMs(1_000_000_000L);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Half a drag unit to the right; the assertion below expects this to move time by about
        // 9,000,000 ms, that is 2.5 hours.
        touch(MotionEvent.ACTION_MOVE, 100 + Metrics.getDragUnit() / 2, 100);
        time += 500; // the finger rests: no inertia
        touch(MotionEvent.ACTION_UP, 100 + Metrics.getDragUnit() / 2, 100);
        // Allows 1000 ms of slack around 1,009,000,000.
        assertEquals(1_000_000_000L + 9_000_000L, moment().getMoment().getLocalTimeMs(), 1000);
        assertFalse(moment().getMoment().isLive());

        // Moves one second of looper time forward so delayed work left by the drag runs before the
        // taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        // Two down/up pairs 20 ms apart form a double tap, which puts the moment back to live
        // time.
        assertTrue(moment().getMoment().isLive());
    }

    @Test
    public void flungDragContinuesWithInertia() {
        moment().setInstantLocalTimeMs(1_000_000_000L);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 100 + Metrics.getDragUnit() / 2, 100);
        // No pause before the release, unlike the test above, so the finger leaves while moving
        // and inertia follows.
        touch(MotionEvent.ACTION_UP, 100 + Metrics.getDragUnit() / 2, 100);
        long afterDrag = moment().getMoment().getLocalTimeMs();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        long afterInertia = moment().getMoment().getLocalTimeMs();
        // After 3 s of looper time, inertia must have added more than 1,000,000 ms on top of the
        // drag.
        assertTrue(afterInertia > afterDrag + 1_000_000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Another 3 s changes nothing, so the inertia has stopped.
        assertEquals(afterInertia, moment().getMoment().getLocalTimeMs());
    }

    @Test
    public void consumedDoubleTapStaysAndRtlDragFlips() {
        // A listener that consumes the double touch event keeps the controller from going live.
        fragment.getTouchController().onDoubleTouch.add((EventListener<CancellableEvent>) e -> e.consume());
        moment().setInstantLocalTimeMs(1_000_000_000L);
        // Down, up, down, up at one point: a double tap.
        for (int i = 0; i < 4; i++) touch(i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 100, 100);
        assertFalse(moment().getMoment().isLive());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Locale locale = Locale.getDefault();
        // Under a right-to-left locale such as Arabic, the same rightward drag moves time
        // backwards, to 1,000,000,000 − 9,000,000 ms.
        Locale.setDefault(new Locale("ar"));
        try {
            touch(MotionEvent.ACTION_DOWN, 100, 100);
            touch(MotionEvent.ACTION_MOVE, 100 + Metrics.getDragUnit() / 2, 100);
        } finally {
            // Restored even if a touch throws, so later tests run under the old default locale.
            Locale.setDefault(locale);
        }
        assertEquals(1_000_000_000L - 9_000_000L, moment().getMoment().getLocalTimeMs(), 1000);
    }

    @Test
    public void downwardDragIsVerticalSwipe() {
        List<String> events = new ArrayList<>();
        YoStageTouchController c = fragment.getTouchController();
        c.onVerticalSwipeStart.add(e -> events.add("start"));
        c.onVerticalSwipeProgress.add(e -> events.add("progress"));
        c.onVerticalSwipeEnd.add(e -> events.add("end"));
        moment().setInstantLocalTimeMs(1_000_000_000L);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Moves of 3 and then 4 px across against 50 and 100 px down, so the gesture counts as a
        // vertical swipe, not a time drag.
        touch(MotionEvent.ACTION_MOVE, 103, 150);
        touch(MotionEvent.ACTION_MOVE, 104, 200);
        touch(MotionEvent.ACTION_UP, 104, 200);
        // Two moves give two progress events, between one start and one end.
        assertEquals(Arrays.asList("start", "progress", "progress", "end"), events);
        // The swipe leaves the time exactly as it was.
        assertEquals(1_000_000_000L, moment().getMoment().getLocalTimeMs());
    }

    @Test
    public void singleTapFiresAfterTimeout() {
        int[] taps = new int[1];
        fragment.getTouchController().onSingleDetouch.add((EventListener<CancellableEvent>) e -> taps[0]++);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        // Nothing fires right after release; the controller waits to see whether a second tap
        // follows.
        assertEquals(0, taps[0]);
        // After one second of looper time, the delayed single detouch fires exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, taps[0]);
    }

    @Test
    public void twoFingersPanAndZoomAndStoreTransform() throws Exception {
        // Builds a small photo landscape folder: a manifest with a name and horizon level, plus an
        // 80×60 white JPEG photo and PNG mask.
        File dir = folder.newFolder();
        Files.write(new File(dir, "landscape.ywlj").toPath(), "{\"name\":\"Test\",\"horizonLevel\":30}".getBytes());
        for (String name : new String[]{"photo.jpg", "mask.png"}) {
            Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                bitmap.compress(name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Passing the folder path as landscape id makes start wait for a PhotoLandscape.
        intent.putExtra(MainActivity.EXTRA_LANDSCAPE_ID, dir.getPath());
        start(intent);
        YoStage stage = yoStage();
        Landscape landscape = stage.getLandscape();
        assertTrue(landscape instanceof PhotoLandscape);
        LandscapeView lv = landscape.getView();
        float panX = lv.getTransform().getPan().x;
        float zoom = lv.getZoom();

        // Both fingers move 40 px right together (100→140, 200→240), and their gap stays at 100
        // px, below the pinch span, so this is a pan only.
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch2(MotionEvent.ACTION_POINTER_DOWN, 1, 100, 200);
        touch2(MotionEvent.ACTION_MOVE, 0, 120, 220);
        touch2(MotionEvent.ACTION_MOVE, 0, 140, 240);
        touch2(MotionEvent.ACTION_POINTER_UP, 1, 140, 240);
        touch(MotionEvent.ACTION_UP, 140, 200);
        // Pan moves by the fingers' 40 px within half a pixel, and zoom is unchanged.
        assertEquals(panX + 40, lv.getTransform().getPan().x, 0.5f);
        assertEquals(zoom, lv.getZoom(), 0.001f);

        // A one-second gap keeps the second gesture apart from the first.
        time += 1000;
        // Spans from the 170 px a pinch needs at the least.
        touch(MotionEvent.ACTION_DOWN, 60, 200);
        // Fingers spread from 200 px (60/260) to 280 px (20/300), a 1.4× span, so zoom must grow
        // by more than 5%.
        touch2(MotionEvent.ACTION_POINTER_DOWN, 1, 60, 260);
        touch2(MotionEvent.ACTION_MOVE, 0, 40, 280);
        touch2(MotionEvent.ACTION_MOVE, 0, 20, 300);
        touch2(MotionEvent.ACTION_POINTER_UP, 1, 20, 300);
        touch(MotionEvent.ACTION_UP, 20, 200);
        assertTrue(String.valueOf(lv.getZoom()), lv.getZoom() > zoom * 1.05f);
        // The stored transform is per orientation, 1 for portrait and 2 otherwise. The gesture
        // must have written the view's current scale and pan there.
        int orientation = stage.getStage().isPortrait() ? 1 : 2;
        LandscapeTransform stored = landscape.info.getOrientationInfo(orientation).getTransform();
        assertEquals(lv.getTransform().scale, stored.scale, 0.001f);
        assertEquals(lv.getTransform().getPan().x, stored.getPan().x, 0.001f);
    }

    @Test
    public void touchOnObjectOutsideStageIsIgnored() {
        // An interactive 50 by 50 box is added to the stage, and the drag below starts at (10,
        // 10).
        ColorBox button = new ColorBox();
        button.setSize(50, 50);
        button.setInteractive(true);
        yoStage().getStage().addChild(button);
        moment().setInstantLocalTimeMs(1_000_000_000L);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 10 + Metrics.getDragUnit(), 10);
        // Even after a full drag unit of movement, the controller reports the stage as missed.
        assertTrue(fragment.getTouchController().isStageMissed());
        touch(MotionEvent.ACTION_UP, 10 + Metrics.getDragUnit(), 10);
        // The time is unchanged, so the drag never reached the time control.
        assertEquals(1_000_000_000L, moment().getMoment().getLocalTimeMs());
    }

    private static YoStage yoStage() {
        // The YoStage is the first child of the host's stage.
        return (YoStage) Host.geti().stage.getChildAt(0);
    }
}
