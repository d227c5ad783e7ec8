/*
 * Creates a landscape by reflection from the CLASSES registry and initialises it with its
 * registered info, or with a new one if none is registered. It then starts the landscape's preload
 * task and, on success, sets the inherited landscape field and finishes. A failure at lookup,
 * construction or preload ends the task through errorFinish. A landscape that was already created
 * is disposed if its preload fails or the task is cancelled.
 */
package yo.lib.gl.stage.landscape;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.RsError;
import rs.lib.mp.task.Task;

import yo.lib.gl.stage.YoStage;

/**
 * Loads a landscape the app holds as a class, registered under its id: creates it, initialises
 * it and runs its preload task. An unknown id fails the load.
 */
public class LandscapeClassLoadTask extends LandscapeLoadTask {
    /**
     * Landscape classes by id; each has a constructor taking the YoStage.
     */
    public static final Map<String, Class<? extends Landscape>> CLASSES = new HashMap<>();

    static {
        CLASSES.put(SkyLandscape.ID, SkyLandscape.class);
    }

    private Landscape myLandscape;

    public LandscapeClassLoadTask(YoStage yostage, String landscapeId) {
        super(yostage, landscapeId);
        setName("LandscapeClassLoadTask, id=" + landscapeId);
    }

    @Override
    protected void doStart() {
        Class<? extends Landscape> c = CLASSES.get(landscapeId);
        if (c == null) {
            errorFinish(new RsError("error", "Landscape not found, id=" + landscapeId));
            return;
        }
        try {
            // The class needs a public constructor that takes exactly a YoStage; if it has none,
            // getConstructor throws a ReflectiveOperationException, which is reported below.
            myLandscape = c.getConstructor(YoStage.class).newInstance(yostage);
        } catch (ReflectiveOperationException e) {
            errorFinish(new RsError("error", "Landscape not created, id=" + landscapeId + ", " + e));
            return;
        }
        // SkyLandscape initialises itself in its constructor, so this check keeps it from being
        // initialised a second time.
        if (!myLandscape.isInitialised()) {
            LandscapeInfo info = LandscapeInfoCollection.INSTANCE.get(landscapeId);
            myLandscape.init(yostage, info != null ? info : new LandscapeInfo(landscapeId));
        }
        Task preload = myLandscape.createPreloadTask(yostage);
        preload.onFinishCallback = (Task.FinishCallback) e -> onPreloadFinish(preload);
        preload.start();
    }

    private void onPreloadFinish(Task preload) {
        // The preload may report after this task has already finished; the guard keeps it from
        // finishing twice.
        if (isFinished()) return;
        if (preload.getError() != null) {
            myLandscape.dispose();
            errorFinish(preload.getError());
            return;
        }
        // The result is published only on success, so on any error landscape keeps its previous
        // value.
        landscape = myLandscape;
        done();
    }

    @Override
    protected void doCancel() {
        if (myLandscape != null) myLandscape.dispose();
    }
}
