/*
 * Keeps a process-wide map from landscape id to LandscapeInfo and gathers changes into one
 * LandscapeInfoCollectionDelta, which it dispatches through onChange. put() stores an info and
 * subscribes to its onChange. After initComplete(), each added info and each later change of a
 * stored info is recorded into the delta returned by requestDelta(). Creating that delta
 * invalidates validateAction, and validate() applies every stored info, then fires the pending
 * delta once and clears it. Before initComplete() no delta entries are recorded, and
 * initComplete() discards any pending delta.
 */
package yo.lib.gl.stage.landscape

import android.text.TextUtils
import rs.lib.mp.Logger
import yo.host.Host
import rs.lib.mp.Mp
import rs.lib.mp.DebugFlags
import rs.lib.mp.MpRunnable
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.LazyAction

object LandscapeInfoCollection {
    /**
     * Pending changes since the last dispatch; null when nothing is pending, so requestDelta()
     * creates a fresh one on demand.
     */
    private var delta: LandscapeInfoCollectionDelta? = null
    private var debugInfoMapIterating = false
    var onChange: EventDispatcher<Event> = EventDispatcher<Event>()
    private val infoMap = HashMap<String, LandscapeInfo?>()
    private var isInitialized = false

    /**
     * Deferred validate() call, scheduled by apply() and requestDelta().
     */
    private val validateAction = LazyAction(object : MpRunnable {
        override fun run() {
            validate()
        }
    }, "LandscapeInfoCollection.validate()", Mp.getMainThreadController())

    /**
     * Receives changes from each stored info. The delta entry is added later through post on the
     * main thread controller, not on the caller's thread, and changes arriving before
     * initComplete() are dropped.
     */
    private val onInfoChange = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            val e = event as DeltaEvent
            val infoDelta: LandscapeInfoDelta = e.data as LandscapeInfoDelta
            val id = infoDelta.info.id
            if (isInitialized) {
                Mp.getMainThreadController().post { requestDelta().put(id, infoDelta) }
            }
        }
    }

    @JvmStatic
    fun apply() {
        Host.geti().stage.invalidateAll()
        validateAction.call()
    }

    @Synchronized
    private fun applyInvalidInfos() {
        Host.geti().stage.invalidateAll()
        for (key in infoMap.keys) {
            // put() returns early on null and never stores it, so this throw is not expected to be
            // reached.
            val info = infoMap[key] ?: throw IllegalStateException("Required value was null.")
            info.apply()
        }
        debugInfoMapIterating = false
    }

    @JvmStatic
    fun contains(info: LandscapeInfo): Boolean {
        return infoMap[info.id] != null
    }

    @JvmStatic
    @Synchronized
    operator fun get(landscapeId: String): LandscapeInfo? {
        return infoMap[landscapeId]
    }

    @JvmStatic
    @Synchronized
    fun put(info: LandscapeInfo?) {
        // Before initComplete() the stage is not invalidated and no delta entry is recorded.
        if (isInitialized) {
            Host.geti().stage.invalidateAll()
        }
        if (info == null) {
            Logger.error("LandscapeInfoCollection.put(), info missing")
            return
        }
        val id = info.id
        // TextUtils.isEmpty is true for both null and "", so an empty id is rejected too.
        if (TextUtils.isEmpty(id)) {
            throw RuntimeException("landscapeId can't be null")
        }
        // Duplicate ids throw only when DebugFlags.debug is set; otherwise the new info replaces
        // the old entry in the map.
        if (DebugFlags.debug && infoMap.containsKey(id)) {
            throw RuntimeException("Info collection already has item for $id")
        }
        if (debugInfoMapIterating) {
            throw IllegalStateException("Info map iterating")
        }
        infoMap.put(id, info)
        info.onChange.addListener(onInfoChange)
        if (isInitialized) {
            requestDelta().put(id, LandscapeInfoDelta(info))
        }
    }

    @JvmStatic
    @Synchronized
    fun remove(landscapeId: String) {
        Host.geti().stage.invalidateAll()
        if (debugInfoMapIterating) throw IllegalStateException("Info map iterating")
        // Removing an id that is not stored throws rather than being ignored.
        val info = infoMap.remove(landscapeId) ?: throw IllegalStateException("Required value was null.")
        info.onChange.removeListener(onInfoChange)
    }

    private fun validate() {
        // Calls sync() on the main thread controller first, and goes on only while validateAction
        // reports isValid.
        Mp.getMainThreadController().sync()
        if (!validateAction.isValid) return
        applyInvalidInfos()
        // The delta is detached before dispatch, so a listener that causes further changes gets a
        // new delta from requestDelta().
        val toFire = delta
        if (toFire != null) {
            delta = null
            var e = DeltaEvent(
                Event.create(),
                toFire
            )
            onChange.dispatchEvent(e)
        }
    }

    fun has(landscapeId: String?): Boolean {
        // A null id throws instead of returning false.
        if (landscapeId == null) throw RuntimeException("landscapeId can't be null")
        return infoMap.containsKey(landscapeId)
    }

    /**
     * Must be called once; a second call throws. It clears any pending delta, so nothing recorded
     * earlier is dispatched.
     */
    fun initComplete() {
        if (isInitialized) {
            throw IllegalStateException("already initialized")
        }
        isInitialized = true
        delta = null
    }

    @Synchronized
    fun requestDelta(): LandscapeInfoCollectionDelta {
        var result = delta
        if (result == null) {
            result = LandscapeInfoCollectionDelta()
            validateAction.invalidate()
            delta = result
        }
        return result
    }

}
