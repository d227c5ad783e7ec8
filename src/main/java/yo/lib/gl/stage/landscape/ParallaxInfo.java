/*
 * Parsed parallax settings. readJson fills quality, focus, speed and an optional radius factor
 * from a JSON node, using the class defaults for absent keys.
 */
package yo.lib.gl.stage.landscape;

import lib.core.json.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.display.Point;

/**
 * Parallax settings read from the landscape view manifest.
 */
public final class ParallaxInfo {
    private static final float FOCUS = 0.0f;
    private static final int QUALITY = 1;
    public static final Companion Companion = new Companion();
    /**
     * Default for an absent speedRps. It is a public static, so changing it affects every later
     * readJson.
     */
    public static float SPEED_RPS = 0.25f;
    private float focus;
    private int quality = QUALITY;
    private Point radiusFactor;
    private float speedRps;

    public final float getFocus() {
        return this.focus;
    }

    public final int getQuality() {
        return this.quality;
    }

    public final Point getRadiusFactor() {
        return this.radiusFactor;
    }

    public final float getSpeedRps() {
        return this.speedRps;
    }

    public final void readJson(JSONObject json) {
        JSONObject radiusFactorNode;
        this.quality = JsonUtil.getInt(json, "quality", QUALITY);
        this.focus = JsonUtil.getFloat(json, "focus", FOCUS);
        // Cleared first so that a node without a usable radius factor leaves null, not a value
        // from an earlier read.
        this.radiusFactor = null;
        try {
            // An absent "radiusFactor" leaves radiusFactor null, like a NaN number value.
            Object obj = json.has("radiusFactor") ? json.get("radiusFactor") : null;
            if (obj instanceof JSONObject) {
                radiusFactorNode = (JSONObject) obj;
            } else {
                radiusFactorNode = null;
            }
            // The object form needs both x and y. For example, {x:0.5, y:0.2} gives Point(0.5,
            // 0.2), while an x or y that reads as NaN throws NumberFormatException with the whole
            // JSON in the message.
            if (radiusFactorNode != null) {
                float x = JsonUtil.getFloat(radiusFactorNode, "x");
                if (!Float.isNaN(x)) {
                    float y = JsonUtil.getFloat(radiusFactorNode, "y");
                    if (!Float.isNaN(y)) {
                        this.radiusFactor = new Point(x, y);
                    } else {
                        throw new NumberFormatException("y is unexpected, json..." + JsonUtil.toJsonString(json));
                    }
                } else {
                    throw new NumberFormatException("x is unexpected, json..." + JsonUtil.toJsonString(json));
                }
            } else {
                // A plain number applies to both axes: radiusFactor 0.3 gives Point(0.3, 0.3).
                float radiusFactorNumber = JsonUtil.getFloat(json, "radiusFactor", Float.NaN);
                if (!Float.isNaN(radiusFactorNumber)) {
                    this.radiusFactor = new Point(radiusFactorNumber, radiusFactorNumber);
                }
            }
            this.speedRps = JsonUtil.getFloat(json, "speedRps", SPEED_RPS);
        } catch (JSONException e) {
            // JSON errors from get are rethrown unchecked, wrapped in RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
