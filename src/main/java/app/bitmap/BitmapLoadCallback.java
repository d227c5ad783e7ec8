/*
 * Wraps a resource key and its BitmapLoadTask as a no-argument callback that, when invoked, passes
 * both to BitmapManager.onTaskRemoved and returns null.
 */
package app.bitmap;

import kotlin.jvm.functions.Function0;

public final class BitmapLoadCallback implements Function0 {
    public final String resourceKey;
    public final BitmapLoadTask task;

    public BitmapLoadCallback(String resourceKey, BitmapLoadTask task) {
        this.resourceKey = resourceKey;
        this.task = task;
    }

    @Override
    public final Object invoke() {
        BitmapManager.onTaskRemoved(this.resourceKey, this.task);
        return null;
    }
}
