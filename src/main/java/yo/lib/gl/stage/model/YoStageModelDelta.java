package yo.lib.gl.stage.model;

/**
 * What changed in the stage model: everything, or the light (time of day).
 */
public class YoStageModelDelta {
    public boolean all;
    public boolean light;
}
