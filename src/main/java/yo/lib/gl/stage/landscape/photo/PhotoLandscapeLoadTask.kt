/*
 * Chains two stages through finish callbacks: a manifest load, then a PhotoLandscape initialised
 * with the info from LandscapeInfoCollection and started on its preload task. currentTask tracks
 * whichever stage is running so that doCancel can stop it. landscape is set only after the preload
 * succeeds.
 */
package yo.lib.gl.stage.landscape.photo

import android.net.Uri
import rs.lib.mp.task.Task
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeLoadTask
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask

/**
 * Loads a photo landscape: its manifest, then the landscape and its preload task (the photo and
 * its maps). On error, landscape stays null.
 */
class PhotoLandscapeLoadTask(yostage: YoStage, val uri: Uri) : LandscapeLoadTask(yostage, uri.toString()) {
    private var photoLandscape: PhotoLandscape? = null
    private var currentTask: Task? = null

    init {
        name = "PhotoLandscapeLoadTask, uri=$uri"
    }

    override fun doStart() {
        val manifestTask = LandscapeManifestLoadTask(landscapeId)
        manifestTask.onFinishCallback = Task.FinishCallback { onManifestLoaded(manifestTask) }
        currentTask = manifestTask
        manifestTask.start()
    }

    private fun onManifestLoaded(task: LandscapeManifestLoadTask) {
        // Callbacks can arrive after this task has finished, and the guard ignores them.
        if (isFinished) return
        task.error?.let { errorFinish(it); return }
        // The manifest load is expected to have registered the info. If it did not, the exception
        // is thrown from inside the callback instead of ending the task with an error.
        val info = LandscapeInfoCollection[landscapeId] ?: throw IllegalStateException("info missing, id=$landscapeId")
        val landscape = PhotoLandscape()
        photoLandscape = landscape
        landscape.init(yostage, info)
        val preloadTask = landscape.createPreloadTask(yostage)
        preloadTask.onFinishCallback = Task.FinishCallback { onPreloadFinish(preloadTask) }
        currentTask = preloadTask
        preloadTask.start()
    }

    private fun onPreloadFinish(task: Task) {
        if (isFinished) return
        val error = task.error
        if (error != null) {
            // The landscape that failed to preload is disposed and forgotten, so doCancel cannot
            // dispose it again.
            photoLandscape?.dispose()
            photoLandscape = null
            errorFinish(error)
            return
        }
        landscape = photoLandscape
        done()
    }

    override fun doCancel() {
        // Only a stage that is still running is cancelled; then any landscape created so far is
        // disposed.
        currentTask?.let { if (!it.isFinished) it.cancel() }
        photoLandscape?.dispose()
        photoLandscape = null
    }
}
