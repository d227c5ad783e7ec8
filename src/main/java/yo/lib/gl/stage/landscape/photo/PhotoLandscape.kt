package yo.lib.gl.stage.landscape.photo

import java.io.File
import java.util.zip.ZipInputStream
import yo.host.Host
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeViewInfo

/**
 * A landscape made of a photo (photo.jpg and mask.png, with optional depth, parallax and water
 * maps) described by its manifest.
 */
class PhotoLandscape : Landscape() {
    val isManifestLoaded: Boolean
        get() = info?.let { runCatching { it.manifest }.isSuccess } ?: false

    override fun doInit() {
        val landscapeInfo = info ?: throw IllegalStateException("info is null")
        val view = PhotoLandscapeView()
        val viewInfo = LandscapeViewInfo(landscapeInfo)
        viewInfo.manifest = landscapeInfo.manifest.getDefaultView()
        view.info = viewInfo
        view.add(PhotoLand("land"))
        setView(view)
    }

    companion object {
        /**
         * The last segment of a landscape id (url or path), e.g. "abc" for "http://host/landscape/abc/".
         */
        @JvmStatic
        fun parseShortId(id: String): String {
            val s = id.trimEnd('/')
            return s.substring(s.lastIndexOf('/') + 1)
        }

        /**
         * Where a landscape file can be read: an assets path, or a file path. A file inside a zip
         * (a zip file or a content uri) is extracted to the cache folder first.
         */
        @JvmStatic
        fun resolveFile(info: LandscapeInfo, fileName: String): String {
            val localPath = info.localPath
            if (info.id.startsWith("assets://")) return "$localPath/$fileName"
            if (localPath != null && File(localPath).isDirectory) return File(localPath, fileName).path
            val context = Host.geti().context
            val dir = File(context.cacheDir, "landscape_zip/" + Integer.toHexString(info.id.hashCode()))
            val file = File(dir, fileName)
            if (file.exists()) return file.path
            val stream = if (info.isContentUri) context.contentResolver.openInputStream(android.net.Uri.parse(info.id))
                else localPath?.let { File(it).inputStream() }
            stream?.use {
                val zip = ZipInputStream(it)
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (File(entry.name).name == fileName) {
                        dir.mkdirs()
                        file.outputStream().use { out -> zip.copyTo(out) }
                        break
                    }
                }
            }
            return file.path
        }
    }
}
