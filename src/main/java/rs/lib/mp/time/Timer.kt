package rs.lib.mp.time

import android.os.SystemClock
import rs.lib.mp.Mp
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController

/**
 * Ticks every delay ms on the thread controller while running; repeatCount 0 ticks until stop().
 * delta is the time in ms since the previous tick (or the start), on the looper's uptime clock that
 * the ticks are scheduled on.
 */
class Timer @JvmOverloads constructor(
    var delay: Long,
    var repeatCount: Int = 0,
    private val threadController: ThreadController = Mp.getMainThreadController()
) {
    constructor(delay: Int, repeatCount: Int) : this(delay.toLong(), repeatCount)

    constructor(delay: Int) : this(delay.toLong(), 0)

    @JvmField
    val onTick = Signal<Event>()

    var delta = 0f
        private set
    var currentCount = 0
        private set
    private var lastTime = 0L
    private var pending: Runnable? = null

    fun isRunning(): Boolean = pending != null

    fun start() {
        if (pending != null) return
        lastTime = SystemClock.uptimeMillis()
        schedule()
    }

    fun stop() {
        pending?.let { threadController.cancel(it) }
        pending = null
    }

    fun reset() {
        stop()
        currentCount = 0
    }

    private fun schedule() {
        pending = threadController.postDelayed(delay) { tick() }
    }

    private fun tick() {
        val now = SystemClock.uptimeMillis()
        delta = (now - lastTime).toFloat()
        lastTime = now
        currentCount++
        val last = repeatCount in 1..currentCount
        pending = null
        if (!last) schedule()
        onTick.dispatch(Event("tick"))
    }
}
