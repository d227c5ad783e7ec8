/*
 * Holds a landscape manifest: name, type, version and format version, publishing and pan-down
 * flags, an optional pivot-and-size entry per screen orientation, and a list of view manifests
 * whose first entry is the default view. readJson fills these from a JSON object and replaces the
 * view list. It adds one view read from the top-level object, followed by one view for each
 * element of the "views" array. deserialize and loadJson parse text or a stream and then call
 * readJson. writeJson goes the other way, writes only the first view and rounds orientation
 * numbers to integers; saveJson and serializeToString wrap it.
 */
package yo.lib.gl.stage.landscape

import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import rs.lib.mp.Logger
import lib.core.geom.Size
import lib.core.json.JsonUtil
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject
import rs.lib.mp.display.Point

class LandscapeManifest {
    var name: String? = null
        @Synchronized
        get
        @Synchronized
        set
    var type: String? = null
        @Synchronized
        get
        @Synchronized
        set
    /**
     * Set only by readJson, which uses 1 when the key is absent.
     */
    var version = 1
        private set
    @JvmField
    var isPanDownAllowed = true
    @JvmField
    var drawableId = -1
    /**
     * Holds one view after construction and at least one after readJson. Index 0 is the default
     * view and the only one writeJson writes.
     */
    val views = ArrayList<LandscapeViewManifest>()
    /**
     * A new manifest starts at CURRENT_FORMAT_VERSION, but readJson sets 1 when the JSON lacks
     * formatVersion.
     */
    var formatVersion: Int = CURRENT_FORMAT_VERSION
        private set
    var isPublishingAllowed = false
    /**
     * The orientation-2 entry, not a LandscapeInfo; portraitInfo is orientation 1. Each is null
     * when its JSON key is absent or the entry is rejected.
     */
    private var landscapeInfo: OrientationInfo? = null
    private var portraitInfo: OrientationInfo? = null

    init {
        views.add(LandscapeViewManifest(this))
    }

    /**
     * Returns null when the key is absent, or when an undisclosedSize object exists without width.
     * If undisclosedSize is absent altogether, the sizes come from JsonUtil.getFloat called with
     * null.
     */
    private fun readOrientationJson(manifestJson: JSONObject, key: String): OrientationInfo? {
        var orientationJson = JsonUtil.getJsonObject(manifestJson, key) ?: return null
        var orientationInfo = OrientationInfo()
        var pivotJson = JsonUtil.getJsonObject(orientationJson, "pivot")
        orientationInfo.pivot = Point(JsonUtil.getFloat(pivotJson, "x"), JsonUtil.getFloat(pivotJson, "y"))
        var undisclosedSizeJson = JsonUtil.getJsonObject(orientationJson, KEY_UNDISCLOSED_SIZE)
        val undisclosedSize = Size()
        if (undisclosedSizeJson != null && !undisclosedSizeJson.has(KEY_WIDTH)) {
            Logger.warn("width missing")
            Logger.log("LandscapeInfo, read undisclosed-width", "pivot.x=${orientationInfo.pivot.x}")
            return null
        }
        // Sizes are rounded to whole numbers on read, e.g. 1023.6 becomes 1024.0, matching the
        // integer form writeOrientationJson emits.
        undisclosedSize.width = JsonUtil.getFloat(undisclosedSizeJson, KEY_WIDTH).roundToInt().toFloat()
        undisclosedSize.height = JsonUtil.getFloat(undisclosedSizeJson, KEY_HEIGHT).roundToInt().toFloat()
        orientationInfo.undisclosedSize =undisclosedSize
        return orientationInfo
    }

    /**
     * Reuses existing pivot and undisclosedSize objects under key or creates them. Coordinates are
     * rounded, so a pivot x of 10.4 is stored as 10.
     */
    private fun writeOrientationJson(orientationInfo: OrientationInfo, manifestJson: JSONObject, key: String) {
        val orientationJson = JsonUtil.getOrCreateJsonObject(manifestJson, key)
        val pivotJson = JsonUtil.getOrCreateJsonObject(orientationJson, "pivot")
        JsonUtil.put(pivotJson, "x", orientationInfo.pivot.x.roundToInt())
        JsonUtil.put(pivotJson, "y", orientationInfo.pivot.y.roundToInt())
        // A NaN width throws before anything is written under undisclosedSize.
        if (orientationInfo.undisclosedSize.width.isNaN()) {
            throw RuntimeException("width missing")
        }

        val undisclosedSizeJson = JsonUtil.getOrCreateJsonObject(orientationJson, KEY_UNDISCLOSED_SIZE)
        JsonUtil.put(undisclosedSizeJson, KEY_WIDTH, orientationInfo.undisclosedSize.width.roundToInt())
        JsonUtil.put(undisclosedSizeJson, KEY_HEIGHT, orientationInfo.undisclosedSize.height.roundToInt())
    }


    /**
     * Pivot point and undisclosed size for one orientation. Both lateinit fields must be set
     * before equals, hashCode, toString or writeJson use them.
     */
    class OrientationInfo : Cloneable {
        lateinit var pivot: Point
        lateinit var undisclosedSize: Size

        @Throws(CloneNotSupportedException::class)
        public override fun clone(): Any {
            return super.clone()
        }

        /**
         * Object.clone is shallow: the copy shares the same Point and Size objects, so changing
         * them through the copy changes the original.
         */
        fun copy(): LandscapeManifest.OrientationInfo? {
            try {
                return clone() as LandscapeManifest.OrientationInfo
            } catch (e: CloneNotSupportedException) {
                return null
            }

        }

        /**
         * Compares values after rounding to integers, so pivot x values 10.2 and 9.8 are equal
         * because both round to 10.
         */
        override fun equals(other: Any?): Boolean {
            val o = other as? OrientationInfo ?: return false
            if (this !== other) {
                if (pivot.x.roundToInt() != o.pivot.x.roundToInt()) {
                    return false
                }
                if (pivot.y.roundToInt() != o.pivot.y.roundToInt()) {
                    return false
                }
                if (undisclosedSize.height.roundToInt() != o.undisclosedSize.height.roundToInt()) {
                    return false
                }
                return undisclosedSize.width.roundToInt() == o.undisclosedSize.width.roundToInt()
            }
            return true
        }


        override fun hashCode(): Int {
            // Hashes the same rounded values that equals compares.
            return ((pivot.x.roundToInt() * 31 + pivot.y.roundToInt()) * 31 + undisclosedSize.width.roundToInt()) * 31 +
                undisclosedSize.height.roundToInt()
        }

        override fun toString(): String {
            return String.format(Locale.US, "pivotX=%f, pivotY=%f", pivot.x, pivot.y)
        }
    }

    /**
     * Malformed text is logged and ignored, leaving the manifest unchanged; valid JSON goes
     * through readJson.
     */
    fun deserialize(text: String) {
        var json: JSONObject?
        try {
            json = JSONObject(text)
        } catch (e: JSONException) {
            Logger.error(e)
            return
        }

        readJson(json)
    }

    fun getDefaultView(): LandscapeViewManifest {
        // Relies on views holding at least one element, which the constructor and readJson
        // provide.
        return views[0]
    }

    @Synchronized
    fun getOrientationInfo(orientation: Int): OrientationInfo? {
        // Orientation 1 means portrait and 2 means landscape; any other value throws.
        when (orientation) {
            1 -> return portraitInfo
            2 -> return landscapeInfo
            else -> throw IllegalArgumentException("orienation=" + orientation)
        }
    }

    @Synchronized
    fun readJson(manifestJson: JSONObject?) {
        if (manifestJson == null) {
            return
        }
        // A missing type defaults to "picture".
        val type = JsonUtil.getString(manifestJson, "type") ?: "picture"
        this.isPublishingAllowed = JsonUtil.getBoolean(manifestJson, "allowPublish", false)

        // A name is required: if getString returns null, the cast to String throws.
        name = JsonUtil.getString(manifestJson, "name") as String
        this.type = type
        version = JsonUtil.getInt(manifestJson, "version", 1)
        formatVersion = JsonUtil.getInt(manifestJson, "formatVersion", 1)
        isPanDownAllowed = JsonUtil.getBoolean(manifestJson, "panDown", true)
        portraitInfo = readOrientationJson(manifestJson, "portrait")
        landscapeInfo = readOrientationJson(manifestJson, "landscape")
        // Previous views are discarded. The top-level object always supplies view 0, and each
        // element of "views" adds one more view with its own id.
        views.clear()
        var view = LandscapeViewManifest(this)
        view.readJson(manifestJson)
        views.add(view)
        val viewListJson = JsonUtil.getJsonArray(manifestJson, "views")
        if (viewListJson != null) {
            val n = viewListJson.length()
            for (i in 0..n - 1) {
                val viewJson = JsonUtil.getJsonObjectAt(viewListJson, i)
                view = LandscapeViewManifest(this)
                view.id = JsonUtil.getString(viewJson, "id")
                view.readJson(viewJson)
                views.add(view)
            }
        }

        if (views.size == 0) {
            throw IllegalStateException("myViews size is 0")
        }
    }

    @Synchronized
    fun resetDisplayModeParams() {
        // Clears both orientation entries, so writeJson omits portrait and landscape until new
        // ones are set.
        landscapeInfo = null
        portraitInfo = null
    }

    @Synchronized
    fun setOrientationInfo(orientation: Int, orientationInfo: OrientationInfo?) {
        when (orientation) {
            1 -> portraitInfo = orientationInfo
            2 -> landscapeInfo = orientationInfo
            else -> throw IllegalArgumentException("orienation=" + orientation)
        }
    }

    @Synchronized
    override fun toString(): String {
        return String.format("name=%s, type=%s", name, type)
    }


    @Synchronized
    fun writeJson(manifestJson: JSONObject) {

        // A fixed literal is written under id; the manifest has no id field of its own.
        JsonUtil.put(manifestJson, "id", "#missing-on-purpose")
        JsonUtil.put(manifestJson, "allowPublish", this.isPublishingAllowed)

        JsonUtil.put(manifestJson, "version", version)
        JsonUtil.put(manifestJson, "formatVersion", formatVersion)
        JsonUtil.put(manifestJson, "type", type)
        JsonUtil.put(manifestJson, "name", name)
        JsonUtil.put(manifestJson, "panDown", isPanDownAllowed)
        // Orientation entries are written only when set.
        if (portraitInfo != null) {
            writeOrientationJson(portraitInfo!!, manifestJson, "portrait")
        }
        if (landscapeInfo != null) {
            writeOrientationJson(landscapeInfo!!, manifestJson, "landscape")
        }
        // Only the default view is written into the top-level object; no "views" array is written.
        val view = views.get(0)
        view.writeJson(manifestJson)
    }

    fun saveJson(outputStream: OutputStream) {
        val manifestJson = JSONObject()
        writeJson(manifestJson)
        JsonUtil.writeToStream(outputStream, manifestJson)
    }

    fun serializeToString(): String {
        val manifestJson = JSONObject()
        writeJson(manifestJson)
        return JsonUtil.format(manifestJson)
    }

    companion object {

        const val CURRENT_FORMAT_VERSION = 2
        const val KEY_WIDTH = "width"
        const val KEY_HEIGHT = "height"
        const val KEY_UNDISCLOSED_SIZE = "undisclosedSize"

        /**
         * Parses the stream into a new manifest. readJson returns early when readJsonObject yields
         * null, leaving the defaults.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun loadJson(stream: InputStream): LandscapeManifest {
            val manifestJson = JsonUtil.readJsonObject(stream)
            val manifest = LandscapeManifest()
            manifest.readJson(manifestJson)
            return manifest
        }
    }

}
