package yo.lib.gl.stage.landscape;

/**
 * What changed in a LandscapeInfo since its last apply(); all means the whole info.
 */
public final class LandscapeInfoDelta {
    public final LandscapeInfo info;
    public boolean all;

    public LandscapeInfoDelta(LandscapeInfo info) {
        this.info = info;
    }
}
