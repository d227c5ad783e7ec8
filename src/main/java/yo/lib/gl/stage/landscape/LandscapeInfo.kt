package yo.lib.gl.stage.landscape

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/**
 * A registered landscape: its id (a file, assets, content or remote url), its manifest, the local
 * folder holding its files and the transform kept per orientation. Changes are gathered by
 * invalidateAll() and sent through onChange as one LandscapeInfoDelta by apply().
 */
class LandscapeInfo(val id: String) {
    val onChange = EventDispatcher<Event>()
    var localPath: String? = null
    private var myManifest: LandscapeManifest? = null
    private var delta: LandscapeInfoDelta? = null
    private val portraitInfo = OrientationInfo()
    private val landscapeInfo = OrientationInfo()

    var manifest: LandscapeManifest
        get() = myManifest ?: throw IllegalStateException("manifest missing, id=$id")
        set(value) {
            myManifest = value
            invalidateAll()
        }

    val isContentUri: Boolean
        get() = isContentUrl(id)

    /** 1 is portrait, 2 is landscape. */
    fun getOrientationInfo(orientation: Int): OrientationInfo {
        return when (orientation) {
            1 -> portraitInfo
            2 -> landscapeInfo
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    @Synchronized
    fun requestDelta(): LandscapeInfoDelta {
        return delta ?: LandscapeInfoDelta(this).also { delta = it }
    }

    fun invalidateAll() {
        requestDelta().all = true
    }

    fun apply() {
        val d = synchronized(this) { delta.also { delta = null } } ?: return
        onChange.dispatchEvent(DeltaEvent(Event.create(), d))
    }

    override fun toString(): String = "id=$id, localPath=$localPath, manifest=$myManifest"

    class OrientationInfo {
        var transform: LandscapeTransform? = null
    }

    companion object {
        @JvmStatic
        fun isLocal(id: String): Boolean = id.startsWith("file://") || id.startsWith("assets://")

        @JvmStatic
        fun isContentUrl(id: String): Boolean = id.startsWith("content://")
    }
}
