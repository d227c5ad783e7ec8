/*
 * A task that loads an atlas. doStart makes a renderer texture and starts a TextureLoadTask on the
 * PNG. When the image succeeds, the description lines are read into an atlas built by the
 * overridable createAtlas, and only then is the atlas published and the task done. A failure of
 * either the image or the description ends the task with an error and leaves getAtlas null.
 * requestAtlas serves callers whether or not the task has finished yet.
 */
package rs.lib.gl.texture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import app.bitmap.BitmapManager;
import engine.core.gl.TextureRegion;
import engine.core.texture.Texture;
import engine.core.texture.TextureLoadTask;
import k.a.a0.Renderer;
import rs.lib.mp.RsError;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

/**
 * Loads the atlas at an asset path: the image "path.png" and its description "path.atlas", one
 * region a line: "name x y width height".
 */
public class AtlasLoadTask extends Task {
    public interface Callback {
        void onReady(TextureAtlas atlas);
    }

    /**
     * Asked texture quality and loading mode; the stand-in renderer loads the one image there is.
     */
    public int quality = -1;
    public int mode = 0;
    protected final Renderer myRenderer;
    protected final String myPath;
    private TextureAtlas myAtlas;

    public AtlasLoadTask(Renderer renderer, String path) {
        myRenderer = renderer;
        myPath = path;
        setName("AtlasLoadTask, path=" + path);
    }

    public TextureAtlas getAtlas() {
        return myAtlas;
    }

    /**
     * Calls back with the atlas once the task finished; null when loading failed.
     */
    public void requestAtlas(Callback callback) {
        if (isFinished()) {
            callback.onReady(myAtlas);
            return;
        }
        // addOnce means the callback runs a single time. After an error it receives null, because
        // myAtlas is set only on success.
        onFinishSignal.addOnce((EventListener<TaskEvent>) e -> callback.onReady(myAtlas));
    }

    protected TextureAtlas createAtlas(Texture texture) {
        return new TextureAtlas(texture);
    }

    @Override
    protected void doStart() {
        Texture texture = myRenderer.createTexture();
        texture.name = myPath;
        TextureLoadTask task = new TextureLoadTask(texture, myPath + ".png", true);
        task.onFinishSignal.add((EventListener<TaskEvent>) e -> {
            // Ignores a late image result once this task has finished by other means.
            if (isFinished()) return;
            if (task.getError() != null) {
                errorFinish(task.getError());
                return;
            }
            TextureAtlas atlas = createAtlas(texture);
            try {
                readRegions(atlas);
            } catch (IOException | RuntimeException ex) {
                // The image loaded but the description failed, so the texture is released before
                // finishing with the error.
                texture.dispose();
                errorFinish(new RsError("error", "Atlas description error, path=" + myPath + ".atlas", ex.getMessage()));
                return;
            }
            // Set right before done, so callbacks from requestAtlas see the atlas.
            myAtlas = atlas;
            done();
        });
        task.start();
    }

    private void readRegions(TextureAtlas atlas) throws IOException {
        BitmapManager manager = BitmapManager.getInstance();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(manager.getContext().getAssets().open(myPath + ".atlas")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                // Blank and short lines are skipped, and fields after the fifth are ignored. For
                // example, "sun 0 0 64 64" adds region sun at x 0, y 0, 64 wide and 64 high. A
                // field that is not an integer throws NumberFormatException, which doStart catches
                // as a description error.
                if (parts.length < 5) continue;
                atlas.addRegion(parts[0], new TextureRegion(atlas.texture, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]), Integer.parseInt(parts[4])));
            }
        }
    }
}
