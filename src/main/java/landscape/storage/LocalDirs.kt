package landscape.storage

import java.io.File
import yo.host.Host

/** Local landscape folders: <files dir>/landscapes/<id>. */
object LocalDirs {
    @JvmStatic
    fun root(): File = File(Host.geti().context.filesDir, "landscapes")

    /** The folder path of landscape id, created when missing. */
    @JvmStatic
    fun localDir(id: String): String {
        val dir = File(root(), id)
        dir.mkdirs()
        return dir.absolutePath
    }
}
