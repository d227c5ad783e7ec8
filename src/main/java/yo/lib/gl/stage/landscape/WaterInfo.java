/*
 * Built by the view manifest when a water node exists. readJson takes that node and leaves the
 * instance unchanged.
 */
package yo.lib.gl.stage.landscape;

import org.json.JSONObject;

/**
 * Water settings of a landscape view.
 */
public final class WaterInfo {
    public static final Companion Companion = new Companion();

    public final void readJson(JSONObject json) {
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
