/*
 * Robolectric tests of landscape manifest loading from a folder, a zip file, a content URI and a
 * local stub HTTP server, of the error each bad source ends with, and of the change events of the
 * shared LandscapeInfoCollection. Helpers write manifests into temporary folders or zip bytes, run
 * a task by draining the main looper until it finishes or 10 s pass, and read the loaded info back
 * from the collection by id. setUp makes the Host and its stage only where they are null, so it
 * keeps whatever an earlier test created.
 */
package yo.lib.gl.stage.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.mp.display.Stage;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task;
import stubs.StubServer;
import yo.host.Host;
import yo.lib.model.server.YoServer;

@RunWith(RobolectricTestRunner.class)
public class LandscapeManifestLoadTaskTest {
    /**
     * Manifest with default horizon level 500, a parallax radius factor, a landscape pivot and
     * undisclosed size, and two views: night with its own horizon level, fog with none.
     */
    private static final String MANIFEST = "{\"name\":\"Lake\",\"type\":\"picture\",\"formatVersion\":2,\"horizonLevel\":500,"
            + "\"width\":1000,\"height\":800,\"parallaxMap\":{\"radiusFactor\":0.3},"
            + "\"landscape\":{\"pivot\":{\"x\":400,\"y\":300},\"undisclosedSize\":{\"width\":1000,\"height\":800}},"
            + "\"views\":[{\"id\":\"night\",\"horizonLevel\":480},{\"id\":\"fog\"}]}";

    @Rule
    public TemporaryFolder myTmp = new TemporaryFolder();

    @Before
    public void setUp() {
        if (Host.geti() == null) {
            new Host(RuntimeEnvironment.getApplication());
        }
        if (Host.geti().stage == null) {
            Host.geti().stage = new Stage(null);
        }
    }

    /**
     * Starts the task unless it has started already, as after retry. It then alternates draining
     * the looper and sleeping 5 ms, and fails the test if the task has not finished after 10 s of
     * wall time.
     */
    private static void run(Task task) throws InterruptedException {
        if (!task.isStarted()) task.start();
        long end = System.currentTimeMillis() + 10000;
        while (!task.isFinished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("task did not finish", task.isFinished());
    }

    private File folder(String name, String manifest) throws Exception {
        File dir = myTmp.newFolder(name);
        Files.write(new File(dir, "landscape.ywlj").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /**
     * Always writes a three-byte photo.jpg first, then the given entry as UTF-8 text, so tests can
     * put the manifest in a subfolder, at the root, or leave it out.
     */
    private static byte[] zip(String entry, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("photo.jpg"));
            zip.write(new byte[]{1, 2, 3});
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * Runs a full manifest load and fails with the task's error text if it did not succeed. It
     * returns the info the load registered under that id.
     */
    private LandscapeInfo load(String id) throws Exception {
        LandscapeManifestLoadTask task = new LandscapeManifestLoadTask(id);
        run(task);
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        return LandscapeInfoCollection.get(id);
    }

    @Test
    public void folderManifestIsRegistered() throws Exception {
        File dir = folder("lake", MANIFEST);
        String id = "file://" + dir.getAbsolutePath();
        LandscapeInfo info = load(id);
        LandscapeManifest manifest = info.getManifest();
        assertEquals("Lake", manifest.getName());
        // Three views: one at index 0 whose horizon level is the manifest's 500, then night and
        // fog at 1 and 2.
        assertEquals(3, manifest.getViews().size());
        assertEquals(500, manifest.getDefaultView().getHorizonLevel());
        assertEquals("night", manifest.getViews().get(1).getId());
        assertEquals(480, manifest.getViews().get(1).getHorizonLevel());
        // a view without a horizon level has none, and writes none
        assertFalse(manifest.getViews().get(2).isHorizonLevelSet());
        org.json.JSONObject fog = new org.json.JSONObject();
        manifest.getViews().get(2).writeJson(fog);
        assertFalse(fog.has("horizonLevel"));
        // The parallaxMap radius factor 0.3 reaches the default view's parallax info as its y
        // value.
        assertEquals(0.3f, manifest.getDefaultView().getParallaxInfo().getRadiusFactor().y, 0.001f);
        // Orientation 2 gets the pivot and undisclosed size from the manifest's landscape object.
        assertEquals(400f, manifest.getOrientationInfo(2).pivot.x, 0f);
        assertEquals(1000f, manifest.getOrientationInfo(2).undisclosedSize.width, 0f);
        assertEquals(dir.getAbsolutePath(), info.getLocalPath());

        // A written manifest reads back the same.
        LandscapeManifest copy = new LandscapeManifest();
        copy.deserialize(manifest.serializeToString());
        assertEquals("Lake", copy.getName());
        assertEquals(500, copy.getDefaultView().getHorizonLevel());
        // Orientation info must compare equal after a serialize and deserialize round trip.
        assertEquals(manifest.getOrientationInfo(2), copy.getOrientationInfo(2));
    }

    @Test
    public void zipContentAndServerManifestsLoad() throws Exception {
        File zipFile = myTmp.newFile("lake.zip");
        try (FileOutputStream out = new FileOutputStream(zipFile)) {
            // Here the manifest sits in a lake subfolder inside the zip.
            out.write(zip("lake/landscape.ywlj", MANIFEST));
        }
        assertEquals("Lake", load("file://" + zipFile.getAbsolutePath()).getManifest().getName());

        Uri uri = Uri.parse("content://test.provider/lake");
        // Robolectric's content resolver shadow serves these zip bytes for the URI, with the
        // manifest at the zip root.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(zip("landscape.ywlj", MANIFEST)));
        LandscapeInfo contentInfo = load(uri.toString());
        assertEquals("Lake", contentInfo.getManifest().getName());
        assertTrue(contentInfo.isContentUri());

        // Port 0 lets the stub pick a free port. YoServer.url is pointed at it, and the id is
        // built from that URL.
        StubServer server = StubServer.start(0);
        try {
            YoServer.url = "http://127.0.0.1:" + server.getPort();
            LandscapeInfo info = load(YoServer.url + "/landscape/meadow");
            assertEquals("Meadow", info.getManifest().getName());
            // A server load leaves the manifest file in a local folder.
            assertTrue(new File(info.getLocalPath(), "landscape.ywlj").isFile());
        } finally {
            server.stop();
        }
    }

    private static String diskLoadError(Uri uri) throws Exception {
        LandscapeManifestDiskLoadTask task = new LandscapeManifestDiskLoadTask(uri);
        run(task);
        assertFalse(task.isSuccess());
        return task.getError().getMessage();
    }

    @Test
    public void badSourcesEndWithTheirErrors() throws Exception {
        File zipFile = myTmp.newFile("empty.zip");
        try (FileOutputStream out = new FileOutputStream(zipFile)) {
            // This zip has no landscape.ywlj entry, only a photo and a text file.
            out.write(zip("readme.txt", "no manifest"));
        }
        assertEquals("Missing info zip entry", diskLoadError(Uri.fromFile(zipFile)));

        File dir = folder("broken", "{\"name\": ");
        // Broken JSON fails the disk load, and the assertion below shows the manifest file is gone
        // afterwards.
        assertEquals("Manifest JSON error", diskLoadError(Uri.parse("file://" + dir.getAbsolutePath())));
        assertFalse(new File(dir, "landscape.ywlj").exists());
        String id = "file://" + dir.getAbsolutePath();
        // A full load of the same id fails too. Once a valid manifest is written, retry on the
        // same task object succeeds and registers the info.
        LandscapeManifestLoadTask retried = new LandscapeManifestLoadTask(id);
        run(retried);
        assertNotNull(retried.getError());
        Files.write(new File(dir, "landscape.ywlj").toPath(), MANIFEST.getBytes(StandardCharsets.UTF_8));
        retried.retry();
        run(retried);
        assertTrue(retried.isSuccess());
        assertEquals("Lake", LandscapeInfoCollection.get(id).getManifest().getName());

        // An unsupported scheme gives an error starting with the scheme name in quotes.
        assertTrue(diskLoadError(Uri.parse("ftp://host/lake")).startsWith("Unexpected scheme \"ftp\""));
        // a content stream that fails to read ends the load too
        assertEquals("Error", diskLoadError(Uri.parse("content://test.provider/unreadable")));

        // Nothing listens on loopback port 1, so the load must still finish within run's 10 s, and
        // finish with an error.
        YoServer.url = "http://127.0.0.1:1";
        LandscapeManifestLoadTask task = new LandscapeManifestLoadTask("http://127.0.0.1:1/landscape/nowhere");
        run(task);
        assertNotNull(task.getError());
    }

    @Test
    public void putsAndInfoChangeArriveAsOneEvent() throws Exception {
        List<LandscapeInfoCollectionDelta> events = new ArrayList<>();
        // infos that earlier tests left in the shared collection report their changes first
        LandscapeInfoCollection.INSTANCE.requestDelta();
        // Applying and draining the looper delivers that pending delta before the listener is
        // attached, so it cannot reach events.
        LandscapeInfoCollection.apply();
        shadowOf(Looper.getMainLooper()).idle();
        EventListener<Event> listener = e -> events.add((LandscapeInfoCollectionDelta) ((DeltaEvent) e).getDelta());
        LandscapeInfoCollection.INSTANCE.getOnChange().add(listener);
        try {
            LandscapeInfoCollection.INSTANCE.initComplete();
        } catch (IllegalStateException alreadyInitialized) {
            // the collection is one object for the whole test run
        }
        // Two puts and a manifest change on a, then one apply and one looper pass.
        LandscapeInfo a = new LandscapeInfo("file:///delta/a");
        LandscapeInfo b = new LandscapeInfo("file:///delta/b");
        LandscapeInfoCollection.put(a);
        LandscapeInfoCollection.put(b);
        a.setManifest(new LandscapeManifest());
        a.apply();
        shadowOf(Looper.getMainLooper()).idle();
        LandscapeInfoCollection.INSTANCE.getOnChange().remove(listener);

        // Everything arrives as a single event. a has two entries, the second marked all, and b
        // has one.
        assertEquals(1, events.size());
        LandscapeInfoCollectionDelta delta = events.get(0);
        assertEquals(2, delta.getMap().get(a.getId()).size());
        assertTrue(delta.getMap().get(a.getId()).get(1).all);
        assertEquals(1, delta.getMap().get(b.getId()).size());
    }
}
