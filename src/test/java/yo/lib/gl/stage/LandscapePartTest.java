/*
 * Tests LandscapePart against a stage that shows its stub landscape: finding, creating, wrapping
 * and ordering display objects in the view's content container, parallax and detach, and several
 * Landscape services. setUp runs the stage's texture load to the end before init and then installs
 * the stub landscape. Parts find objects by slash path under the content container, and the tests
 * expect the object bound as soon as a part is added to the view. Later tests cover particle
 * removal and night tint, content task retry, season load counting, depth nesting and the
 * asynchronous horse atlas.
 */
package yo.lib.gl.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import k.a.a0.Renderer;
import rs.lib.gl.ui.SpriteSource;
import rs.lib.mp.RsError;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.task.Task;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.ParticleManager;
import yo.lib.model.location.moment.MomentModel;

@RunWith(RobolectricTestRunner.class)
public class LandscapePartTest {
    private YoStage myStage;
    private Landscape myLandscape;
    private LandscapeView myView;
    private Container myContent;

    @Before
    public void setUp() {
        myStage = new YoStage(new MomentModel(), new Renderer(), null);
        // The texture load runs to completion before init, and the stub landscape is set
        // afterwards so the view and its content container exist.
        TaskGroupRunner.run(myStage.getTextureController().requestLoadTask());
        myStage.init();
        myStage.setStubLandscape();
        myLandscape = myStage.getLandscape();
        myView = myLandscape.getView();
        myContent = myView.getContentContainer();
    }

    private static Container named(String name) {
        Container c = new Container();
        c.name = name;
        return c;
    }

    @Test
    public void partsFindCreateWrapAnchorAndRestore() {
        Container house = named("house");
        Container door = named("door");
        door.setX(5);
        house.addChild(door);
        myContent.addChild(house);
        DisplayObject tree = new DisplayObject();
        tree.name = "tree";
        myContent.addChild(tree);

        LandscapePart doorPart = new LandscapePart("house/door");
        myView.add(doorPart);
        // The path "house/door" finds the existing door inside house, the same instance and not a
        // copy.
        assertSame(door, doorPart.dob);

        LandscapePart treePart = new LandscapePart("tree");
        treePart.wantContainer = true;
        // wantContainer wraps the found object: a new container takes the name "tree" and the
        // object's place in the content, and the old object sits inside it under the name
        // "content".
        myView.add(treePart);
        assertTrue(treePart.dob instanceof Container);
        assertSame(tree, ((Container) treePart.dob).getChildByName("content"));
        assertSame(treePart.dob, myContent.getChildByName("tree"));

        LandscapePart created = new LandscapePart("bird");
        created.vectorX = 10;
        created.vectorY = 4;
        // No "bird" exists, so one is created, and vectorX 10 is scaled by the view's vector scale
        // into its x.
        myView.add(created);
        assertNotNull(myContent.getChildByName("bird"));
        assertEquals(10 * myView.getVectorScale(), created.dob.getX(), 0.001f);

        // ANCHOR_FIRST puts the object at index 0 of the content.
        LandscapePart first = new LandscapePart("grass", LandscapePart.ANCHOR_FIRST);
        myView.add(first);
        assertEquals("grass", myContent.getChildAt(0).name);

        // The second argument names a sibling, and the new object is expected right below house,
        // one index lower.
        LandscapePart underHouse = new LandscapePart("shadow", "house");
        myView.add(underHouse);
        int houseIndex = myContent.getChildren().indexOf(house);
        assertEquals(houseIndex - 1, myContent.getChildren().indexOf(underHouse.dob));

        // Parallax moves the found object from its initial position; detach restores it.
        doorPart.setParallaxDistance(0);
        // At distance 0 the door moves by the full rotation, from x 5 to 5 plus 3 vector units.
        myView.setParallaxRotation(3, 0);
        assertEquals(5 + 3 * myView.getVectorScale(), door.getX(), 0.001f);
        doorPart.detach();
        // Detaching restores the x the object had when it was found.
        assertEquals(5, door.getX(), 0.001f);
        DisplayObject bird = created.dob;
        created.detach();
        // An object the part created is removed from its parent on detach.
        assertNull(bird.parent);

        // A hidden part hides its object.
        doorPart.attach();
        doorPart.setVisible(false);
        assertFalse(door.isVisible());
    }

    @Test
    public void ancestorParallaxChangeReachesCachedDescendants() {
        Container house = named("house");
        Container door = named("door");
        house.addChild(door);
        myContent.addChild(house);
        LandscapePart housePart = new LandscapePart("house");
        housePart.setParallaxDistance(0);
        LandscapePart group = new LandscapePart();
        housePart.add(group);
        // group has no name, so it binds no object and only passes the house's distance on to
        // door.
        group.add(new LandscapePart("door"));
        myView.add(housePart);
        myView.setParallaxRotation(4, 0);
        assertEquals(4 * myView.getVectorScale(), door.getX(), 0.001f);
        // The part in between has no object of its own, so it never cached a distance.
        housePart.setParallaxDistance(100);
        myView.setParallaxRotation(4, 0);
        assertEquals(2 * myView.getVectorScale(), door.getX(), 0.001f);
    }

    @Test
    public void landscapeDisposedBeforeInit() {
        // Disposing a landscape that was never initialised must still leave it marked disposed.
        Landscape abandoned = new Landscape();
        abandoned.dispose();
        assertTrue(abandoned.isDisposed());
    }

    @Test
    public void particlesFadeAndAreLit() {
        ParticleManager manager = new ParticleManager(myView);
        Container particles = named(ParticleManager.PARTICLE_CONTAINER_NAME);
        myContent.addChild(particles);
        ArrayList<DisplayObject> list = new ArrayList<>();
        // 51 particles are added; once play starts, the oldest is expected to go first and 50 to
        // remain.
        for (int i = 0; i < 51; i++) {
            DisplayObject p = new DisplayObject();
            particles.addChild(p);
            list.add(p);
            manager.add(p);
        }
        DisplayObject oldest = list.get(0);
        assertEquals(51, particles.getChildren().size());
        myStage.getStageModel().setPlay(true);
        // Runs up to 150 rounds of 20 ms of real sleep and 50 ms of looper time, about 7.5 s on
        // the looper clock, until the oldest particle is gone.
        for (int i = 0; i < 150 && oldest.parent != null; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertNull(oldest.parent);
        assertEquals(50, particles.getChildren().size());

        // Night light recolours the particle container.
        float before = particles.getColorTransform()[0];
        myStage.getStageModel().momentModel.momentController.setInstantLocalTimeMs(2 * 60 * 60 * 1000L);
        float night = particles.getColorTransform()[0];
        myStage.getStageModel().momentModel.momentController.setInstantLocalTimeMs(12 * 60 * 60 * 1000L);
        assertTrue(night < particles.getColorTransform()[0]);
        assertTrue(before > 0);
        manager.dispose();
    }

    @Test
    public void contentErrorsWaitForResumeSeasonsPairAndNesting() {
        Task task = new Task() {
            private int myStarts;

            @Override
            protected void doStart() {
                // The first start fails with an "offline" error, and every later start succeeds.
                if (myStarts++ == 0) errorFinish(new RsError("error", "offline"));
                else done();
            }
        };
        // Each start registers the task with the landscape as a content load task, so its error is
        // held there and the task stays unfinished instead of failing.
        task.onStartSignal.add(e -> myLandscape.contentLoadTaskStart(task));
        task.start();
        assertTrue(myLandscape.haveContentTasks());
        assertFalse(task.isFinished());
        // Resuming restarts the held task; its second start succeeds, and no content tasks are
        // left.
        myLandscape.resumeContentTasks(false, false);
        assertTrue(task.isSuccess());
        assertFalse(myLandscape.haveContentTasks());

        int[] finishes = {0};
        myLandscape.onSeasonLoadFinish.add(e -> finishes[0]++);
        // Starts and finishes nest: two starts need two finishes before onSeasonLoadFinish fires
        // once, and a further finish throws.
        myLandscape.notifyOnSeasonLoadStart();
        myLandscape.notifyOnSeasonLoadStart();
        myLandscape.notifyOnSeasonLoadFinish();
        assertEquals(0, finishes[0]);
        myLandscape.notifyOnSeasonLoadFinish();
        assertEquals(1, finishes[0]);
        try {
            myLandscape.notifyOnSeasonLoadFinish();
            fail();
        } catch (RuntimeException expected) {
        }

        // Inserted before the first visible child nearer than 50 m; a hidden one does not count.
        Container parent = new Container();
        DisplayObject far = named("far"), hidden = named("hidden"), near = named("near"), mc = named("mc");
        far.distance = 100;
        hidden.distance = 1;
        hidden.setVisible(false);
        // Two depth sources are mixed here: far has a distance field of 100, and near has a
        // pseudoZ of 10 times the pixels per meter, which the test expects to count as 10 m.
        near.pseudoZ = 10 * myView.getPixelsPerMeter();
        parent.addChild(far);
        parent.addChild(hidden);
        parent.addChild(near);
        myLandscape.nestAtDistance(parent, mc, 50);
        // Index 2 is just before near, past the hidden child.
        assertEquals(2, parent.getChildren().indexOf(mc));
    }

    @Test
    public void horseSourceArrivesFromAtlas() throws Exception {
        SpriteSource[] result = new SpriteSource[1];
        // The source arrives through a callback once the atlas has loaded; the loop sleeps 10 ms
        // and drains the looper up to 500 times.
        myLandscape.requestHorseSource(0, source -> result[0] = source);
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertNotNull(result[0]);
        assertNotNull(result[0].createSprite("horse"));
        // The loaded source is kept, so getHorseSource(0) returns the same instance.
        assertSame(result[0], myLandscape.getHorseSource(0));
    }
}
