package yo.lib.gl.stage.landscape;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.RsError;

/**
 * When invoked, passes the stored error (null for success) to the disk task's handleLoadFinished and
 * returns null.
 */
public final class ManifestLoadErrorCallback implements Function0 {
    public ManifestLoadErrorCallback(LandscapeManifestDiskLoadTask diskTask,
                                     RsError error) {
        this.loadTask = diskTask;
        this.error = error;
    }

    public final LandscapeManifestDiskLoadTask loadTask;
    public final RsError error;

    @Override
    public final Object invoke() {
        loadTask.handleLoadFinished(error);
        return null;
    }
}
