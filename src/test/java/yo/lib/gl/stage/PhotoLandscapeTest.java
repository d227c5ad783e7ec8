/*
 * Loads photo landscapes from folders, zip archives and a stub server into a YoStage, and checks
 * the resulting land, its textures, parallax, view transform and failure paths. makeFolder writes
 * a manifest named landscape.ywlj plus generated images. select runs a YoStageLandscapeSelectTask
 * while pumping the main looper until the task finishes. Two tests go through a whole MainActivity
 * started with a landscape id extra and find the stage as the host stage's first child. Failure
 * cases expect the stage to fall back to its stub SkyLandscape, and a missing photo is expected to
 * hold the load until a timeout.
 */
package yo.lib.gl.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import engine.core.texture.Texture;
import k.a.a0.Renderer;
import stubs.StubServer;
import yo.activity.MainActivity;
import yo.host.Host;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeClassLoadTask;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.gl.stage.landscape.photo.PhotoLand;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.landscape.photo.PhotoSprite;
import yo.lib.model.location.moment.MomentModel;

@RunWith(RobolectricTestRunner.class)
public class PhotoLandscapeTest {
    /**
     * horizonLevel 30 is read back as the land's skyHorizonLevel.
     */
    private static final String MANIFEST = "{\"name\":\"Test\",\"horizonLevel\":30}";
    /**
     * Declares a depth map and a parallax map with a radius factor of 1 on both axes; the maps and
     * device rotation tests use it, and its horizon level is 20.
     */
    private static final String MANIFEST_MAPS = "{\"name\":\"Maps\",\"horizonLevel\":20,\"depthMap\":{},\"parallaxMap\":{\"radiusFactor\":{\"x\":1,\"y\":1}}}";
    /**
     * TemporaryFolder gives each test fresh directories and removes them afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs up to 300 rounds of a 10 ms sleep and a looper drain; it never asserts, so callers
     * check the outcome themselves.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Writes a solid-colour image of the given size at quality 100, as JPEG or PNG.
     */
    private static void writeImage(OutputStream out, int w, int h, int color, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(format, 100, out);
    }

    /**
     * The photo and mask are 80 by 60 and the maps 40 by 30, and the tests assert these widths
     * back from the loaded textures. The mask is always written; the photo and the maps only when
     * asked for.
     */
    private File makeFolder(String manifest, boolean withPhoto, boolean withMaps) throws Exception {
        File dir = folder.newFolder();
        Files.write(new File(dir, "landscape.ywlj").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        if (withPhoto) {
            try (OutputStream out = new FileOutputStream(new File(dir, "photo.jpg"))) {
                writeImage(out, 80, 60, Color.GREEN, Bitmap.CompressFormat.JPEG);
            }
        }
        try (OutputStream out = new FileOutputStream(new File(dir, "mask.png"))) {
            writeImage(out, 80, 60, Color.WHITE, Bitmap.CompressFormat.PNG);
        }
        if (withMaps) {
            for (String name : new String[]{"depth_map.jpg", "parallax_map.jpg"}) {
                try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                    writeImage(out, 40, 30, Color.GRAY, Bitmap.CompressFormat.JPEG);
                }
            }
        }
        return dir;
    }

    private YoStage newStage() {
        return newStage(new Renderer());
    }

    private YoStage newStage(Renderer renderer) {
        YoStage stage = new YoStage(new MomentModel(), renderer, null);
        // The stage is added to the renderer's stage before its texture load and init.
        renderer.stage.addChild(stage);
        TaskGroupRunner.run(stage.getTextureController().requestLoadTask());
        stage.init();
        return stage;
    }

    private Landscape select(YoStage stage, String id) throws Exception {
        YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, id);
        task.start();
        // idleUntil does not fail by itself, so finishing is asserted here with the id in the
        // message; the returned landscape may be the stub if the load failed.
        idleUntil(task::isFinished);
        assertTrue("select " + id, task.isFinished());
        return stage.getLandscape();
    }

    private static PhotoLand land(Landscape landscape) {
        return (PhotoLand) landscape.getLand();
    }

    @Test
    public void mainActivityShowsPhotoLandscapeFromFolder() throws Exception {
        File dir = makeFolder(MANIFEST, true, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The folder path is passed as the landscape id, and the activity is expected to load it
        // on its own.
        intent.putExtra(MainActivity.EXTRA_LANDSCAPE_ID, dir.getPath());
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        idleUntil(() -> yoStage().getLandscape() instanceof PhotoLandscape);

        Landscape landscape = yoStage().getLandscape();
        assertTrue(String.valueOf(landscape), landscape instanceof PhotoLandscape);
        PhotoLand land = land(landscape);
        assertEquals(80, land.getPhotoSprite().getTexture().width);
        assertEquals(60, land.getPhotoSprite().getTexture().height);
        assertEquals(30, land.skyHorizonLevel);
        assertTrue(land.isContentInstalled());
    }

    @Test
    public void deviceRotationMovesParallaxFromMainActivity() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(sensor);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_LANDSCAPE_ID, makeFolder(MANIFEST_MAPS, true, true).getPath());
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        idleUntil(() -> yoStage().getLandscape() instanceof PhotoLandscape);
        PhotoSprite photo = land(yoStage().getLandscape()).getPhotoSprite();
        // The rest orientation, then the device turned 10 degrees about its y axis.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0, 0, 0, 1}).build());
        // The identity quaternion (0, 0, 0, 1) sets the rest orientation, and the offset is
        // expected to stay 0.
        assertEquals(0f, photo.getParallaxOffsetX(), 0);
        // A unit quaternion holds the sine and cosine of half the angle, so sin 5° ≈ 0.0872 and
        // cos 5° ≈ 0.9962 describe a 10° turn about y, which is expected as an x offset of 10 with
        // y unchanged.
        float s = (float) Math.sin(Math.toRadians(5));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0, s, 0, (float) Math.cos(Math.toRadians(5))}).build());
        assertEquals(10f, photo.getParallaxOffsetX(), 0.01f);
        assertEquals(0f, photo.getParallaxOffsetY(), 0.01f);
    }

    @Test
    public void zipLandscapeWithMapsLoads() throws Exception {
        File dir = makeFolder(MANIFEST_MAPS, true, true);
        File zip = new File(folder.getRoot(), "l.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entries are stored flat under their file names, the same layout as the folder.
            for (File f : dir.listFiles()) {
                out.putNextEntry(new ZipEntry(f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
        Landscape landscape = select(newStage(), zip.getPath());
        assertTrue(landscape instanceof PhotoLandscape);
        PhotoLand land = land(landscape);
        assertEquals(80, land.getPhotoSprite().getTexture().width);
        // The depth texture comes from the 40 by 30 depth map, not from the photo.
        assertEquals(40, land.getPhotoSprite().getDepthTexture().width);
        assertTrue(land.haveParallaxTexture());
        assertEquals(20, land.skyHorizonLevel);
        assertNotNull(land.getMaskBitmap8());
    }

    @Test
    public void remoteLandscapeFromStubServer() throws Exception {
        StubServer server = StubServer.start(0);
        yo.lib.model.server.YoServer.url = "http://127.0.0.1:" + server.getPort();
        try {
            YoStage stage = newStage();
            // The landscape id is a full URL on the stub server, and the task's error goes into
            // the message if the load fails.
            YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, yo.lib.model.server.YoServer.url + "/landscape/meadow");
            task.start();
            idleUntil(task::isFinished);
            Landscape landscape = stage.getLandscape();
            assertTrue(String.valueOf(task.getError()), landscape instanceof PhotoLandscape);
            assertEquals(64, land(landscape).getPhotoSprite().getTexture().width);
            assertEquals(30, land(landscape).skyHorizonLevel);
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void failedLoadLeavesStub() throws Exception {
        File dir = makeFolder(MANIFEST, false, false);
        // With no manifest and no photo the load fails, and select still returns once the task
        // finishes.
        new File(dir, "landscape.ywlj").delete();
        YoStage stage = newStage();
        Landscape landscape = select(stage, dir.getPath());
        assertTrue(landscape instanceof SkyLandscape);
        // The fallback is the stage's own stub landscape instance.
        assertSame(stage.requestStubLandscape(), landscape);
    }

    @Test
    public void parallaxMapWithoutRadiusFactorLoads() throws Exception {
        // parallaxMap gives only speedRps and no radiusFactor; the load must still succeed, with a
        // zero radius on x.
        String manifest = "{\"name\":\"Speed\",\"horizonLevel\":20,\"parallaxMap\":{\"speedRps\":0.5}}";
        Landscape landscape = select(newStage(), makeFolder(manifest, true, true).getPath());
        assertTrue(String.valueOf(landscape), landscape instanceof PhotoLandscape);
        assertTrue(land(landscape).haveParallaxTexture());
        assertEquals(0.5f, landscape.info.getManifest().getDefaultView().getParallaxInfo().getSpeedRps(), 0);
        assertEquals(0f, landscape.getView().getLandParallaxRadiusVector().x, 0);
    }

    @Test
    public void missingPhotoWaitsForRetryThenTimesOutToStub() throws Exception {
        File dir = makeFolder("{\"name\":\"Water\",\"horizonLevel\":30,\"water\":{}}", false, false);
        List<Texture> textures = new ArrayList<>();
        // The renderer subclass records each texture it creates so the test can check afterwards
        // that the water mask was released.
        YoStage stage = newStage(new Renderer() {
            @Override
            public Texture createTexture() {
                Texture texture = super.createTexture();
                textures.add(texture);
                return texture;
            }
        });
        YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, dir.getPath());
        task.start();
        // Fifty short rounds of sleep and looper drains; the task is expected to be still waiting
        // afterwards.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The photo error waits in the landscape's content tasks until the preload times out.
        assertFalse(task.isFinished());
        // Advancing the looper clock by LandPart.TIMEOUT_MS ends the wait with an error whose id
        // is "timeout", and the stage falls back to its stub.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(yo.lib.gl.stage.landscape.LandPart.TIMEOUT_MS));
        assertEquals("timeout", task.getError().getId());
        assertSame(stage.requestStubLandscape(), stage.getLandscape());
        // The stopped load releases its textures, the water mask's too.
        Texture waterMask = textures.stream().filter(t -> String.valueOf(t.name).startsWith("water mask")).findFirst().orElseThrow();
        assertTrue(waterMask.isDisposed());
    }

    @Test
    public void hashIdIsRejectedAndNullIdLoadsNothing() throws Exception {
        YoStage stage = newStage();
        try {
            // An id starting with "#" is rejected in the constructor with
            // IllegalArgumentException, before any start.
            new YoStageLandscapeSelectTask(stage, "#x");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("unexpected landscape id", e.getMessage());
        }
        // A null id is accepted: the task succeeds and leaves the stage with no landscape.
        YoStageLandscapeSelectTask none = new YoStageLandscapeSelectTask(stage, null);
        none.start();
        idleUntil(none::isFinished);
        assertTrue(none.isSuccess());
        assertNull(stage.getLandscape());
    }

    @Test
    public void classLandscapeByIdAndUnknownId() throws Exception {
        YoStage stage = newStage();
        // An unknown class id finishes with an error and no landscape, while SkyLandscape.ID gives
        // a SkyLandscape without error.
        LandscapeClassLoadTask task = new LandscapeClassLoadTask(stage, "nowhere");
        task.start();
        idleUntil(task::isFinished);
        assertNotNull(task.getError());
        assertNull(task.landscape);

        task = new LandscapeClassLoadTask(stage, SkyLandscape.ID);
        task.start();
        idleUntil(task::isFinished);
        assertNull(task.getError());
        assertTrue(task.landscape instanceof SkyLandscape);
    }

    @Test
    public void viewZoomAndPanStayWithinLand() throws Exception {
        File dir = makeFolder(MANIFEST, true, false);
        YoStage stage = newStage();
        // Animation is off, so the test expects each zoom and pan to take effect at once.
        stage.getRenderer().setAnimationDisabled(true);
        stage.setSize(40, 60);
        Landscape landscape = select(stage, dir.getPath());
        landscape.setViewport(40, 60);
        landscape.apply();
        yo.lib.gl.stage.landscape.LandscapeView view = landscape.getView();
        // An 80x60 land covers a 40x60 viewport at scale 1, centred.
        assertEquals(1f, view.defaultTransform.scale, 0.001f);
        // Centring gives a pan x of (40 − 80) / 2 = −20.
        assertEquals(-20f, view.defaultTransform.getPan().x, 0.001f);
        view.setZoom(2f, 20, 30);
        assertEquals(2f, view.getZoom(), 0.001f);
        // Zooming to 2 about x 20 keeps that point fixed: 20 − (20 − (−20)) × 2 = −60.
        assertEquals(-60f, view.getTransform().getPan().x, 0.001f);
        view.shiftPan(1000, 0);
        // A large pan to the right is clamped so the land's left edge stays at the viewport's
        // left, a pan of 0.
        assertEquals(0f, view.getTransform().getPan().x, 0.001f);
        view.setZoom(10f, 0, 0);
        // A zoom above the limit is clamped to MAX_ZOOM.
        assertEquals(yo.lib.gl.stage.landscape.LandscapeView.MAX_ZOOM, view.getZoom(), 0.001f);
    }

    @Test
    public void requestedFrameAppliesInvalidate() throws Exception {
        YoStage stage = newStage();
        stage.setSize(40, 60);
        Landscape landscape = select(stage, makeFolder(MANIFEST, true, false).getPath());
        // Only invalidates; the next frame lays the landscape out.
        landscape.setViewport(80, 60);
        // Draining the looper runs the requested frame, after which the view width is 80.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(80f, landscape.getView().getWidth(), 0);
    }

    private static YoStage yoStage() {
        // Assumes the host stage's first child is the YoStage that MainActivity set up.
        return (YoStage) Host.geti().stage.getChildAt(0);
    }
}
