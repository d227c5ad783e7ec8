/*
 * Picks the load task for a landscape id by the id's form, testing the prefixes in order.
 */
package yo.lib.gl.stage.landscape;

import android.net.Uri;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.url.UrlUtil;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeLoadTask;

public final class LandscapeLoadTaskFactory {
    public static final LandscapeLoadTaskFactory INSTANCE = new LandscapeLoadTaskFactory();

    private LandscapeLoadTaskFactory() {
    }

    public static final LandscapeLoadTask build(YoStage yostage, String landscapeId) {
        if (landscapeId.startsWith("#")) {
            ErrorReporter.setParam("landscapeId", landscapeId);
            throw new IllegalArgumentException("unexpected landscape id");
        } else if (landscapeId.startsWith("/")) {
            Uri uri = Uri.parse("file://" + landscapeId);
            return new PhotoLandscapeLoadTask(yostage, uri);
        } else if (!UrlUtil.isUrl(landscapeId)) {
            return new LandscapeClassLoadTask(yostage, landscapeId);
        } else {
            Uri uri = Uri.parse(landscapeId);
            return new PhotoLandscapeLoadTask(yostage, uri);
        }
    }
}
