/*
 * Holds the shared stage textures and clips and the task group that loads them. requestLoadTask
 * builds the group once and fills the public task fields, so other code reads each result from its
 * task after the group finishes. dispose frees the sky atlas and each texture held by a texture
 * task, then disposes each task and the group and clears the fields. The same group is returned
 * until dispose, after which a new request builds a fresh one.
 */
package yo.lib.gl.stage;

import k.a.a0.BaseTextureTask;
import k.a.a0.Renderer;
import engine.core.texture.Texture;
import k.a.a0.TextureTask;

import rs.lib.gl.l.ClipTask;
import rs.lib.gl.l.ClipTaskBase;
import rs.lib.gl.l.SkyAtlas;
import rs.lib.gl.l.SkyAtlasTask;
import rs.lib.mp.task.TaskGroup;

public final class YoStageTextureController {
    private final Renderer renderer;
    /**
     * These task fields stay null until requestLoadTask builds the group, and return to null after
     * dispose.
     */
    public SkyAtlasTask skyAtlasTask;
    public BaseTextureTask overcastTextureTask;
    public BaseTextureTask starTextureTask;
    public BaseTextureTask waveTextureTask;
    public BaseTextureTask rainTextureTask;
    public BaseTextureTask snowTextureTask;
    public ClipTaskBase landscapeShareTask;
    public ClipTaskBase aircraftsTask;
    public BaseTextureTask rainbowTextureTask;
    private TaskGroup loadTask;

    public final TaskGroup getLoadTask() {
        return this.loadTask;
    }

    /**
     * Replacing the group this way does not touch the task fields, and requestLoadTask then
     * returns the given group as it is.
     */
    public final void setLoadTask(TaskGroup loadTask) {
        this.loadTask = loadTask;
    }

    public final TaskGroup requestLoadTask() {
        // Lazy build: a group already present, whether built here or set through setLoadTask, is
        // returned unchanged.
        if (this.loadTask == null) {
            TaskGroup group = new TaskGroup();
            group.setName("YoStageTextureController");

            // Nine tasks go into the group: the sky atlas, two clip sets and six single textures,
            // each also kept in its own field.
            SkyAtlasTask skyTask = new SkyAtlasTask(renderer, "sky");
            skyTask.planIndex = 2;
            group.add(skyTask);
            skyAtlasTask = skyTask;

            ClipTask shareTask = new ClipTask(renderer, "landscape_share");
            group.add(shareTask);
            landscapeShareTask = shareTask;

            ClipTask aircraftsClipTask = new ClipTask(renderer, "clip/stage/sky/aircrafts");
            group.add(aircraftsClipTask);
            aircraftsTask = aircraftsClipTask;

            TextureTask overcastTask = new TextureTask(renderer, "oc1.png");
            group.add(overcastTask);
            overcastTextureTask = overcastTask;

            TextureTask starTask = new TextureTask(renderer, "star.png");
            group.add(starTask);
            starTextureTask = starTask;

            TextureTask waveTask = new TextureTask(renderer, "wave.png");
            group.add(waveTask);
            waveTextureTask = waveTask;

            TextureTask rainTask = new TextureTask(renderer, "rain.png");
            group.add(rainTask);
            rainTextureTask = rainTask;

            TextureTask snowTask = new TextureTask(renderer, "snow.png");
            group.add(snowTask);
            snowTextureTask = snowTask;

            TextureTask rainbowTask = new TextureTask(renderer, "rainbow_gradient.png");
            group.add(rainbowTask);
            rainbowTextureTask = rainbowTask;

            this.loadTask = group;
        }

        return this.loadTask;
    }

    public final void dispose() {
        // If nothing was built, nothing is freed and the fields are left as they are.
        if (this.loadTask != null) {
            // The atlas is disposed before the task that produced it; the same order holds for
            // each texture below.
            SkyAtlas skyAtlas = this.skyAtlasTask != null ? this.skyAtlasTask.getAtlas() : null;
            if (skyAtlas != null) {
                skyAtlas.dispose();
            }
            if (this.skyAtlasTask != null) {
                this.skyAtlasTask.dispose();
            }
            this.skyAtlasTask = null;

            if (this.overcastTextureTask != null) {
                // Each texture is freed only when its task holds one.
                Texture texture = this.overcastTextureTask.texture;
                if (texture != null) {
                    texture.dispose();
                }
                this.overcastTextureTask.dispose();
            }
            this.overcastTextureTask = null;

            if (this.starTextureTask != null) {
                Texture texture = this.starTextureTask.texture;
                if (texture != null) {
                    texture.dispose();
                }
                this.starTextureTask.dispose();
            }
            this.starTextureTask = null;

            if (this.waveTextureTask != null) {
                Texture texture = this.waveTextureTask.texture;
                if (texture != null) {
                    texture.dispose();
                }
                this.waveTextureTask.dispose();
            }
            this.waveTextureTask = null;

            if (this.rainTextureTask != null) {
                Texture texture = this.rainTextureTask.texture;
                if (texture != null) {
                    texture.dispose();
                }
                this.rainTextureTask.dispose();
            }
            this.rainTextureTask = null;

            if (this.snowTextureTask != null) {
                Texture texture = this.snowTextureTask.texture;
                if (texture != null) {
                    texture.dispose();
                }
                this.snowTextureTask.dispose();
            }
            this.snowTextureTask = null;

            // Clip tasks are only disposed as tasks; no separate resource is freed here for them.
            if (this.landscapeShareTask != null) {
                this.landscapeShareTask.dispose();
            }
            this.landscapeShareTask = null;

            if (this.aircraftsTask != null) {
                this.aircraftsTask.dispose();
            }
            this.aircraftsTask = null;

            if (this.rainbowTextureTask != null) {
                Texture texture = this.rainbowTextureTask.texture;
                if (texture != null) {
                    texture.dispose();
                }
                this.rainbowTextureTask.dispose();
            }
            this.rainbowTextureTask = null;

            // The group goes last, after every member task has been disposed.
            if (this.loadTask != null) {
                this.loadTask.dispose();
            }
            // With the group null, a later requestLoadTask builds everything anew.
            this.loadTask = null;
        }

    }

    /**
     * This renderer is passed to every task the group creates.
     */
    public YoStageTextureController(Renderer renderer) {
        this.renderer = renderer;
    }
}
