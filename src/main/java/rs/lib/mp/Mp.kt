package rs.lib.mp

import rs.lib.mp.thread.ThreadController

/**
 * Entry to the main thread controller.
 */
object Mp {
    private var controller: ThreadController? = null

    @JvmStatic
    fun getMainThreadController(): ThreadController = controller ?: ThreadController().also { controller = it }
}
