package yo.lib.gl.stage.landscape.photo

import java.io.File
import lib.core.net.DownloadTask
import rs.lib.mp.task.Task
import yo.lib.gl.stage.landscape.LandscapeView

/**
 * The view of a photo landscape; its files may come from the landscape's server folder.
 */
class PhotoLandscapeView : LandscapeView() {
    /**
     * Downloads a file of a remote landscape into its local folder.
     */
    fun createFileDownloadTask(fileName: String): Task {
        val landscapeInfo = info.landscapeInfo
        val dir = landscapeInfo.localPath ?: throw IllegalStateException("localPath missing, id=${landscapeInfo.id}")
        return DownloadTask(landscapeInfo.id.trimEnd('/') + "/" + fileName, File(dir))
    }
}
