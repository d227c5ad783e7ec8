/*
 * Loads the manifest for one landscape id and registers it in LandscapeInfoCollection. Local and
 * content ids are read from disk directly. Any other id is reduced to a short id and downloaded
 * from the server into a local directory named after it. The manifest is then read from that
 * directory, and that disk read is added only after the download succeeds. The loaded manifest is
 * set on the existing or a newly created LandscapeInfo, along with a local path for file and
 * assets urls.
 */
package yo.lib.gl.stage.landscape

import android.net.Uri
import java.io.File
import landscape.storage.LocalDirs
import lib.core.net.DownloadTask
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.AsyncTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import yo.lib.model.server.YoServer

class LandscapeManifestLoadTask(val landscapeId: String) : AsyncTask() {

    init {
        isUserCanRetryAfterError = true
    }

    /**
     * Reads the manifest at uri as a child task. A failed read returns early, so nothing is
     * registered in LandscapeInfoCollection.
     */
    private fun addDiskLoadTask(uri: Uri) {
        var diskLoadTask = LandscapeManifestDiskLoadTask(uri)
        diskLoadTask.onFinishSignal.addListener(object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                val diskLoadTask = (e as TaskEvent).task as LandscapeManifestDiskLoadTask
                if (!diskLoadTask.isSuccess) return
                val manifest = diskLoadTask.result
                onManifestLoaded(manifest, diskLoadTask.url)
            }

        })
        add(diskLoadTask, false, "successive")
    }

    private fun afterDownload() {
        val url = composeLandscapeDirUrl()
        addDiskLoadTask(url)
    }

    /**
     * Composes a local url to download to and expect the manifest in.
     * As we download to the local app directory we return here url in the form of
     * file://<dir>
     */
    private fun composeLandscapeDirUrl(): Uri {
        // Uses the same short id and local directory that load() downloads into, so the disk read
        // looks where the downloaded file was placed.
        val shortId = PhotoLandscape.parseShortId(landscapeId)
        val dir = LocalDirs.localDir(shortId)
        return Uri.parse("file://" + File(dir).absolutePath)
    }

    private fun load(force: Boolean) {
        if (LandscapeInfo.isLocal(landscapeId)) {
            var url = Uri.parse(landscapeId)
            addDiskLoadTask(url)
            return
        }
        if (LandscapeInfo.isContentUrl(landscapeId)) {
            var url = Uri.parse(landscapeId)
            addDiskLoadTask(url)
            return
        }
        var shortId = PhotoLandscape.parseShortId(landscapeId)
        // A remote id downloads landscape.ywlj into the short id's local directory; the overwrite
        // flag follows force.
        val downloadUrl = YoServer.url + "/landscape/" + shortId + "/landscape.ywlj"
        val dir = LocalDirs.localDir(shortId)
        val targetDir = File(dir)
        val downloadTask = DownloadTask(downloadUrl, targetDir)
        downloadTask.overwrite = force
        var onDownloaded: Task.FinishCallback = object : Task.FinishCallback {
            override fun onFinish(e: TaskEvent) {
                // When the download fails, no disk read is added.
                if (!downloadTask.isSuccess) {
                    return
                }
                afterDownload()
            }
        }

        downloadTask.onFinishCallback = onDownloaded
        add(downloadTask, false, "successive")
    }

    private fun onManifestLoaded(manifest: LandscapeManifest, uri: Uri) {
        // Reuses the info already stored for this id; otherwise it creates one and puts it in the
        // collection before the manifest is attached.
        var info = LandscapeInfoCollection.get(landscapeId)
        if (info == null) {
            info = LandscapeInfo(landscapeId)
            LandscapeInfoCollection.put(info)
        }
        info.manifest = manifest
        if ("file".equals(uri.scheme, true)) {
            info.localPath = uri.toString().replace("file://", "")
        }
        if ("assets".equals(uri.scheme, true)) {
            info.localPath = uri.toString().replace("assets://", "")
        }

    }

    override fun doInit() {
        super.doInit()

        load(false)
    }

    override fun doRetry(mandatory: Boolean) {
        // Retry deletes the local directory, with the files in it, before loading again.
        val path = checkNotNull(composeLandscapeDirUrl().path)
        val dir = File(path)
        if (dir.exists()) {
            dir.deleteRecursively()
        }
        // mandatory is passed as the force flag, so a mandatory retry overwrites the downloaded
        // file.
        load(mandatory)
    }

}
