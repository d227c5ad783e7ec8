package app.bitmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.HashMap;

import rs.lib.mp.Mp;

/**
 * Decoded ARGB pixels of an image, shared by key: creating a buffer under a key that is in use
 * returns that buffer with one more user, and each release(key) drops a user; the last one frees
 * the pixels. Release and dispose run on the main thread (PixelBufferReleaseAction,
 * PixelBufferDisposeAction).
 */
public abstract class PixelBuffer {
    private static final HashMap<String, PixelBuffer> ourBuffers = new HashMap<>();
    private final String myKey;
    private final int myWidth;
    private final int myHeight;
    private int[] myPixels;
    private int myUserCount = 1;

    protected PixelBuffer(int width, int height, String key) {
        myWidth = width;
        myHeight = height;
        myKey = key;
    }

    static PixelBuffer obtain(int width, int height, String key) {
        synchronized (ourBuffers) {
            PixelBuffer buffer = ourBuffers.get(key);
            if (buffer != null && buffer.myWidth == width && buffer.myHeight == height) {
                buffer.myUserCount++;
                return buffer;
            }
            buffer = new BitmapPixelBuffer(width, height, key);
            ourBuffers.put(key, buffer);
            return buffer;
        }
    }

    public String getKey() {
        return myKey;
    }

    public int getWidth() {
        return myWidth;
    }

    public int getHeight() {
        return myHeight;
    }

    /**
     * ARGB, row by row; null before loading and after the buffer is freed.
     */
    public int[] getPixels() {
        return myPixels;
    }

    /**
     * Loads the pixels of the image at the asset path; nothing when they are loaded already.
     */
    public abstract void loadAsset(AssetManager assets, String path) throws IOException;

    public abstract void loadFile(String path) throws IOException;

    public boolean isLoaded() {
        return myPixels != null;
    }

    /**
     * Copies the bitmap's pixels; the bitmap must have the buffer's size.
     */
    public void setPixels(Bitmap bitmap) {
        if (bitmap.getWidth() != myWidth || bitmap.getHeight() != myHeight) {
            throw new IllegalArgumentException("Bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " does not fit the buffer " + myWidth + "x" + myHeight);
        }
        int[] pixels = new int[myWidth * myHeight];
        bitmap.getPixels(pixels, 0, myWidth, 0, 0, myWidth, myHeight);
        myPixels = pixels;
    }

    public void release(String key) {
        Mp.getMainThreadController().post(new PixelBufferReleaseAction(key));
    }

    static void releaseByKey(String key) {
        synchronized (ourBuffers) {
            PixelBuffer buffer = ourBuffers.get(key);
            if (buffer == null) return;
            buffer.myUserCount--;
            if (buffer.myUserCount > 0) return;
        }
        disposeByKey(key);
    }

    static void disposeByKey(String key) {
        PixelBuffer buffer;
        synchronized (ourBuffers) {
            buffer = ourBuffers.remove(key);
        }
        if (buffer != null) buffer.myPixels = null;
    }
}
