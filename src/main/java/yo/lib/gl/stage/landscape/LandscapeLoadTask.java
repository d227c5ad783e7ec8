/*
 * Base task holding the stage and the id of the landscape to load; the public landscape field
 * starts null.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.mp.task.Task;

import yo.lib.gl.stage.YoStage;

public class LandscapeLoadTask extends Task {
    public Landscape landscape;
    public String landscapeId;
    protected YoStage yostage;

    public LandscapeLoadTask(YoStage yostage, String landscapeId) {
        this.yostage = yostage;
        this.landscapeId = landscapeId;
    }
}
