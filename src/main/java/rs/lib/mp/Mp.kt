package rs.lib.mp

import rs.lib.mp.thread.ThreadController

/**
 * Entry to the main thread controller. RsLib callers alias this object.
 */
object Mp {
    private var controller: ThreadController? = null

    @JvmStatic
    fun get(): ThreadController = controller ?: ThreadController().also { controller = it }

    @JvmStatic
    fun getMainThreadController(): ThreadController = get()

    @JvmStatic
    fun getThreadController(): ThreadController = get()
}
