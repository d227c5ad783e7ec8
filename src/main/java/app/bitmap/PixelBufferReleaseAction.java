/*
 * Holds a buffer key and, when invoked, calls PixelBuffer.releaseByKey with that key, returning
 * null.
 */
package app.bitmap;

import kotlin.jvm.functions.Function0;

public final class PixelBufferReleaseAction implements Function0 {
    public final String key;

    public PixelBufferReleaseAction(String key) {
        this.key = key;
    }

    @Override
    public final Object invoke() {
        PixelBuffer.releaseByKey(this.key);
        return null;
    }
}
