package engine.core.texture;

/**
 * A GPU texture's description. The renderer is a stand-in, so no pixels are uploaded: a loaded
 * texture keeps its name, format and size.
 */
public class Texture {
    public String name;
    public int pixelFormat = 0x1908; // GL_RGBA
    /**
     * Rebuilds the load task when the texture must be loaded again.
     */
    public TextureLoadTask.Builder loadTaskBuilder;
    /**
     * The downsampling factor of the loaded pixels: 2 means every second pixel was kept.
     */
    public int sampleSize = 1;
    public int width;
    public int height;
    private boolean myIsDisposed;

    public boolean isDisposed() {
        return myIsDisposed;
    }

    public void dispose() {
        myIsDisposed = true;
        loadTaskBuilder = null;
    }

    @Override
    public String toString() {
        return "Texture(" + name + ", " + width + "x" + height + ")";
    }
}
