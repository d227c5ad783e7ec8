package rs.lib.mp.thread

import rs.lib.mp.MpRunnable

/**
 * Runs an action once per invalidation, on the next turn of the thread controller. isValid is
 * false from invalidate() until the action runs.
 */
class LazyAction(private val action: MpRunnable, val name: String, private val threadController: ThreadController) {
    var isValid = true
        private set
    private var pending: Runnable? = null

    fun invalidate() {
        // A run whose message is gone (the looper's queue was dropped) is scheduled again.
        if (!isValid && pending?.let { threadController.isPending(it) } == true) return
        isValid = false
        pending = threadController.postDelayed(0) { call() }
    }

    /** Runs the pending action now; nothing happens when nothing is pending. */
    fun call() {
        if (isValid) return
        isValid = true
        pending?.let { threadController.cancel(it) }
        pending = null
        action.run()
    }
}
