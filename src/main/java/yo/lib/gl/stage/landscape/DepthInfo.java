/*
 * Holds five depth settings for a landscape: near, far and horizon distances in meters, a horizon
 * start depth and a horizon graph X shift, each starting at its class constant. readJson replaces
 * all five at once and uses the same constant for any key the object lacks, so a second read never
 * keeps values from the first.
 */
package yo.lib.gl.stage.landscape;

import lib.core.json.JsonUtil;

import org.json.JSONObject;

public final class DepthInfo {
    public static final Companion Companion = new Companion();
    private static final float FAR_METERS = 1500.0f;
    private static final float HORIZON_GRAPH_SHIFT_X = 5000.0f;
    /**
     * With a NaN default, every ordered comparison with it is false, so readers need Float.isNaN
     * to tell that no horizon distance was given.
     */
    private static final float HORIZON_METERS = Float.NaN;
    private static final float HORIZON_START_DEPTH = 0.0f;
    private static final float NEAR_METERS = 300.0f;
    private float horizonStartDepth;
    private float nearMeters = NEAR_METERS;
    private float farMeters = FAR_METERS;
    private float horizonMeters = HORIZON_METERS;
    private float horizonGraphShiftX = HORIZON_GRAPH_SHIFT_X;

    public final float getFarMeters() {
        return this.farMeters;
    }

    public final float getHorizonGraphShiftX() {
        return this.horizonGraphShiftX;
    }

    public final float getHorizonMeters() {
        return this.horizonMeters;
    }

    public final float getHorizonStartDepth() {
        return this.horizonStartDepth;
    }

    public final float getNearMeters() {
        return this.nearMeters;
    }

    public final void readJson(JSONObject json) {
        this.nearMeters = JsonUtil.getFloat(json, "nearMeters", NEAR_METERS);
        this.farMeters = JsonUtil.getFloat(json, "farMeters", FAR_METERS);
        this.horizonMeters = JsonUtil.getFloat(json, "horizonMeters", HORIZON_METERS);
        this.horizonStartDepth = JsonUtil.getFloat(json, "horizonStartDepth", HORIZON_START_DEPTH);
        this.horizonGraphShiftX = JsonUtil.getFloat(json, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
