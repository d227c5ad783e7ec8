/*
 * Holds a buffer key and, when invoked, calls PixelBuffer.disposeByKey with that key, returning
 * null.
 */
package app.bitmap;

import kotlin.jvm.functions.Function0;

public final class PixelBufferDisposeAction implements Function0 {
    public final String key;

    public PixelBufferDisposeAction(String key) {
        this.key = key;
    }

    @Override
    public final Object invoke() {
        PixelBuffer.disposeByKey(this.key);
        return null;
    }
}
