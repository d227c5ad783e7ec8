package yo.lib.gl.stage.model;

/**
 * The sky gradient: ratio 0 is the zenith, 255 the horizon. Its colours follow the stage light.
 */
public class SkyModel {
    private static final int DAY_ZENITH = 0x3A7BD5;
    private static final int DAY_HORIZON = 0xBFDDF5;
    private static final int NIGHT_ZENITH = 0x050A1E;
    private static final int NIGHT_HORIZON = 0x1C2848;
    private final YoStageModel myModel;

    public SkyModel(YoStageModel model) {
        myModel = model;
    }

    public int findGradientColorForRatio(int ratio) {
        float day = myModel.light.daylight;
        int zenith = YoStageModel.mix(NIGHT_ZENITH, DAY_ZENITH, day);
        int horizon = YoStageModel.mix(NIGHT_HORIZON, DAY_HORIZON, day);
        return YoStageModel.mix(zenith, horizon, ratio / 255f);
    }
}
