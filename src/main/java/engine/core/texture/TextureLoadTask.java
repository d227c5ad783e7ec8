package engine.core.texture;

import app.bitmap.BitmapLoadTask;
import app.bitmap.PixelBuffer;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

/**
 * Loads a texture's pixels through BitmapLoadTask (asset or file path). The renderer is a
 * stand-in, so "uploading" gives the texture the buffer's size and the buffer is then released.
 */
public class TextureLoadTask extends Task {
    /**
     * Makes a new load task for the texture, e.g. to load it again.
     */
    public abstract static class Builder {
        public final Texture texture;

        public Builder(Texture texture) {
            this.texture = texture;
        }

        public abstract TextureLoadTask create();
    }

    /**
     * The largest texture side; larger images are downsampled by a power of 2 to fit.
     */
    public static int maxTextureSize = 4096;

    public final Texture texture;
    public String path;
    public boolean isAssetsPath;
    private BitmapLoadTask myBitmapTask;

    public TextureLoadTask(Texture texture) {
        this.texture = texture;
    }

    public TextureLoadTask(Texture texture, String path, boolean isAssetsPath) {
        this(texture);
        this.path = path;
        this.isAssetsPath = isAssetsPath;
        setName("TextureLoadTask, path=" + path);
    }

    @Override
    protected void doStart() {
        BitmapLoadTask task = new BitmapLoadTask(path, isAssetsPath);
        myBitmapTask = task;
        task.onFinishSignal.add((EventListener<TaskEvent>) e -> {
            if (isFinished() || task.isCancelled()) return;
            if (task.getError() != null) {
                errorFinish(task.getError());
                return;
            }
            PixelBuffer buffer = task.getPixelBuffer();
            onPixelBuffer(buffer);
            buffer.release(task.createKey());
            done();
        });
        task.start();
    }

    /**
     * Called with the loaded pixels before they are released; sets the texture's sample size and
     * size.
     */
    protected void onPixelBuffer(PixelBuffer buffer) {
        int sampleSize = 1;
        while (Math.max(buffer.getWidth(), buffer.getHeight()) / sampleSize > maxTextureSize) sampleSize *= 2;
        texture.sampleSize = sampleSize;
        texture.width = buffer.getWidth() / sampleSize;
        texture.height = buffer.getHeight() / sampleSize;
    }

    @Override
    protected void doCancel() {
        if (myBitmapTask != null && myBitmapTask.isRunning()) myBitmapTask.cancel();
    }
}
