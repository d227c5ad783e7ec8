package rs.lib.mp.thread

import rs.lib.mp.MpRunnable

/**
 * Runs an action once per invalidation, on the next turn of the thread controller. isValid is
 * false from invalidate() until the action runs.
 */
class LazyAction(private val action: MpRunnable, val name: String, private val threadController: ThreadController) {
    var isValid = true
        private set

    fun invalidate() {
        if (!isValid) return
        isValid = false
        threadController.post { call() }
    }

    /** Runs the pending action now; nothing happens when nothing is pending. */
    fun call() {
        if (isValid) return
        isValid = true
        action.run()
    }
}
