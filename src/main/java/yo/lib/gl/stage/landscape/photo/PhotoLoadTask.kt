/*
 * Loads the textures for a photo landscape as one task group. For a remote landscape it first
 * downloads the landscape's files, then loads the photo texture, plus depth, parallax and
 * water-mask textures when the manifest describes them. doStart creates each texture and queues
 * its load task as a child in "successive" mode; doFinish runs once the children end. On cancel or
 * error, doFinish disposes every texture it created; otherwise it drops a failed parallax texture
 * and publishes scale and the 8-bit mask bitmap taken from the photo task.
 */
package yo.lib.gl.stage.landscape.photo

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.opengl.GLES20
import android.os.Build

import rs.lib.mp.Logger
import engine.core.texture.Texture
import engine.core.texture.TextureLoadTask

import rs.lib.mp.Mp
import rs.lib.mp.task.BuilderLoadTask
import rs.lib.mp.task.LoadTask
import rs.lib.mp.task.LoadTaskGroup
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent

class PhotoLoadTask(private val landscapeView: PhotoLandscapeView) : LoadTaskGroup() {
    /**
     * Kept so doFinish can read its mask bitmap, or cancel it if it is still running; it is
     * cleared after failure cleanup.
     */
    private var photoTextureLoadTask: PhotoTextureLoadTask? = null
    /**
     * Held only so doFinish can check whether the parallax load failed.
     */
    private var parallaxTextureLoadTask: TextureLoadTask? = null
    var texture: Texture? = null
        private set
    var depthTexture: Texture? = null
        private set
    var parallaxTexture: Texture? = null
        private set
    var waterMaskTexture: Texture? = null
        private set
    var maskBitmap8: Bitmap? = null
        private set

    /**
     * Reciprocal of the photo texture's sampleSize, set on success: a sampleSize of 2 gives 0.5.
     * It stays 1 until then.
     */
    @JvmField
    var scale = 1f

    init {
        // A landscape is required from construction on, and doStart checks this again before
        // reading it.
        if (landscapeView.landscape == null) {
            throw IllegalStateException("view.landscape is null unexpectedly")
        }
        name = "PhotoLoadTask(), landscape.id=${landscapeView.info.landscapeInfo.id}"
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    override fun doFinish(e: TaskEvent) {
        // Requires doStart to have created the photo task, and is read before the group finishes.
        val photoTextureLoadTask = photoTextureLoadTask ?: throw IllegalStateException("Required value was null.")
        super.doFinish(e)

        // Failure path: each texture is disposed and its property nulled, so callers never receive
        // a partly loaded set.
        if (isCancelled || error != null) {
            texture?.let {
                it.dispose()
                texture = null
            }
            depthTexture?.let {
                it.dispose()
                depthTexture = null
            }
            parallaxTexture?.let {
                it.dispose()
                parallaxTexture = null
            }
            waterMaskTexture?.let {
                it.dispose()
                waterMaskTexture = null
            }
            // While the photo task still runs it is only cancelled; its mask bitmap is not
            // recycled and the field stays set.
            if (photoTextureLoadTask.isRunning) {
                photoTextureLoadTask.cancel()
                return
            }

            // The mask bitmap is recycled because on failure it is never handed out through
            // maskBitmap8.
            photoTextureLoadTask.maskBitmap8?.let {
                it.recycle()
            }
            this.photoTextureLoadTask = null
            return
        }

        // A parallax load error does not fail the group; its texture is dropped, so
        // parallaxTexture ends up null.
        if (parallaxTextureLoadTask?.error != null) {
            // we got error loading parallax map
            parallaxTexture?.dispose()
            parallaxTexture = null
        }

        val texture = texture ?: throw IllegalStateException("Required value was null.")
        // The photo was decoded at a reduced sample size, so scale maps between the decoded and
        // the full dimensions.
        scale = 1 / texture.sampleSize.toFloat()
        maskBitmap8 = photoTextureLoadTask.maskBitmap8

    }

    override fun doStart() {
        if (landscapeView.landscape == null) {
            throw IllegalStateException(
                "myLandscapeView.landscape is null," +
                    " v.isDisposed=${landscapeView.isDisposed}," +
                    " v.isAttached=${landscapeView.isAttached}," +
                    " v.name=${landscapeView.name}")
        }

        val landscapeInfo = landscapeView.info.landscapeInfo

        // Local loading needs either a content URI or a local path.
        if (!landscapeInfo.isContentUri && landscapeInfo.localPath == null)
            throw RuntimeException(
                """
    myLandscapeInfo.localPath missing, url=${landscapeInfo.id}, myLandscapeInfo...
    ${landscapeInfo}, log...
    ${Logger.history}
""".trimIndent())

        val url = landscapeInfo.id
        if (url == null) throw RuntimeException("url is null")
        val info = landscapeView.info
        val manifest = info.manifest
        val depthInfo = manifest.depthInfo
        val parallaxInfo = manifest.parallaxInfo
        val waterInfo = manifest.waterInfo
        // Remote landscapes get a download group that BuilderLoadTask builds on the main thread
        // controller. It is added before the texture tasks that read those files.
        if (url.startsWith("http") || url.startsWith("https")) {
            val filesDownloadTask = BuilderLoadTask(Mp.getMainThreadController(), object : TaskBuilder {
                override fun build(): LoadTask {
                    val result = LoadTaskGroup()
                    // If this group has already finished, for example after a cancel, an empty
                    // group is returned and nothing is downloaded.
                    if (isFinished) return result
                    var downloadTask = landscapeView.createFileDownloadTask("mask.png")
                    result.add(downloadTask)
                    downloadTask = landscapeView.createFileDownloadTask("photo.jpg")
                    result.add(downloadTask)
                    if (depthInfo != null) {
                        downloadTask = landscapeView.createFileDownloadTask("depth_map.jpg")
                        result.add(downloadTask)
                    }
                    if (parallaxInfo != null) {
                        downloadTask = landscapeView.createFileDownloadTask("parallax_map.jpg")
                        // Parallax and water-mask downloads are added with the flag true, the same
                        // as their texture load tasks below.
                        result.add(downloadTask, true)
                    }
                    if (waterInfo != null) {
                        downloadTask = landscapeView.createFileDownloadTask("water_mask.png")
                        result.add(downloadTask, true)
                    }
                    return result
                }
            })
            filesDownloadTask.name = "PhotoLoadTask.filesDownloadTask"
            add(filesDownloadTask, false, "successive")
        }


        val stage = landscapeView.yostage
        val landscapeName = landscapeInfo.manifest.name
        val texture = stage.renderer.createTexture()
        texture.name = "photo, landscape.name=${landscapeName}"
        val textureLoadTaskBuilder = PhotoTextureLoadTask.Builder(texture, info)
        // The mask bitmap requested here is what doFinish later copies into maskBitmap8.
        textureLoadTaskBuilder.cleanAlphaForFirstPixelRow = true
        texture.loadTaskBuilder = textureLoadTaskBuilder
        val photoTextureLoadTask = textureLoadTaskBuilder.create() as PhotoTextureLoadTask
        photoTextureLoadTask.createMaskBitmap8 = true
        this.photoTextureLoadTask = photoTextureLoadTask
        add(photoTextureLoadTask, false, "successive")
        this.texture = texture

        if (depthInfo != null) {
            val fileName: String =
                if (info.id != null) "${info.id}_depth_map.jpg"
                else "depth_map.jpg"

            val texture = stage.renderer.createTexture()
            // GL_LUMINANCE stores one channel per pixel, matching the grayscale maps.
            texture.pixelFormat = GLES20.GL_LUMINANCE
            texture.name = "depth, landscape.name=${landscapeName}"
            val depthTextureLoadTaskBuilder =
                GrayscaleTextureLoadTask.Builder(texture, landscapeInfo, fileName)
            add(depthTextureLoadTaskBuilder.create(), false, "successive")
            texture.loadTaskBuilder = depthTextureLoadTaskBuilder
            depthTexture = texture
        }

        if (parallaxInfo != null) {
            val fileName: String =
                if (info.id != null) "${info.id}_parallax_map.jpg"
                else "parallax_map.jpg"
            val texture = stage.renderer.createTexture()
            texture.pixelFormat = GLES20.GL_LUMINANCE
            texture.name = "parallax, landscape.name=${landscapeName}"
            val loadTaskBuilder = GrayscaleTextureLoadTask.Builder(texture, landscapeInfo, fileName)
            val loadTask = loadTaskBuilder.create()
            // The task is stored so doFinish can detect a parallax failure and discard only that
            // texture.
            parallaxTextureLoadTask = loadTask
            add(loadTask, true, "successive")
            texture.loadTaskBuilder = loadTaskBuilder
            parallaxTexture = texture
        }

        if (waterInfo != null) {
            val fileName: String =
                if (info.id != null) "${info.id}_water_mask.png"
                else "water_mask.png"
            val texture = stage.renderer.createTexture()
            texture.pixelFormat = GLES20.GL_LUMINANCE
            texture.name = "water mask, landscape.name=${landscapeName}"
            val loadTaskBuilder = GrayscaleTextureLoadTask.Builder(texture, landscapeInfo, fileName)
            // The water mask is added with the flag true, like the parallax load.
            add(loadTaskBuilder.create(), true, "successive")
            texture.loadTaskBuilder = loadTaskBuilder
            waterMaskTexture = texture
        }
    }

}
