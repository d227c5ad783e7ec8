package rs.lib.pixi;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;

/**
 * Finds the display object a touch lands on.
 */
public class InteractionManagerImpl {
    private final Stage myStage;

    public InteractionManagerImpl(Stage stage) {
        myStage = stage;
    }

    /**
     * The top-most visible interactive object under the stage point, or null.
     */
    public DisplayObject hitTest(float x, float y) {
        return myStage.hitTest(x, y);
    }
}
