/*
 * Decodes an asset or file image into a shared PixelBuffer: create goes through obtain, and the
 * load methods fill the buffer once with BitmapFactory and copy the pixels in through setPixels.
 */
package app.bitmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * A pixel buffer that decodes its pixels itself with BitmapFactory.
 */
public class BitmapPixelBuffer extends PixelBuffer {
    BitmapPixelBuffer(int width, int height, String key) {
        super(width, height, key);
    }

    /**
     * obtain can return a buffer already in use under the same key and size, so the result may
     * already be loaded.
     */
    public static PixelBuffer create(int width, int height, String key) {
        return obtain(width, height, key);
    }

    @Override
    public void loadAsset(AssetManager assets, String path) throws IOException {
        // A shared buffer that an earlier user already decoded is not decoded again.
        if (isLoaded()) return;
        try (InputStream stream = assets.open(path)) {
            load(BitmapFactory.decodeStream(stream), path);
        }
    }

    @Override
    public void loadFile(String path) throws IOException {
        if (isLoaded()) return;
        load(BitmapFactory.decodeFile(path), path);
    }

    /**
     * A failed load drops this user of the buffer at once, as the task never gets the buffer.
     */
    private void load(Bitmap bitmap, String path) throws IOException {
        try {
            if (bitmap == null) throw new IOException("Can't decode " + path);
            setPixels(bitmap);
        } catch (IOException | IllegalArgumentException e) {
            releaseByKey(getKey());
            throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage());
        } finally {
            // The pixels have been copied into the buffer, so the decoded bitmap is freed whether
            // or not the copy worked.
            if (bitmap != null) bitmap.recycle();
        }
    }
}
