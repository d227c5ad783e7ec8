package rs.lib.gl;

import android.graphics.Bitmap;

import app.bitmap.BitmapPixelBuffer;
import app.bitmap.PixelBuffer;

public class TextureUtil {
    /**
     * A pixel buffer under the key holding a copy of the bitmap's pixels.
     */
    public static PixelBuffer createPixelBuffer(Bitmap bitmap, String key) {
        PixelBuffer buffer = BitmapPixelBuffer.create(bitmap.getWidth(), bitmap.getHeight(), key);
        if (!buffer.isLoaded()) buffer.setPixels(bitmap);
        return buffer;
    }
}
