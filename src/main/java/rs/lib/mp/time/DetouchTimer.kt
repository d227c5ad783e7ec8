package rs.lib.mp.time

import rs.lib.mp.event.CancellableEvent
import rs.lib.mp.event.Signal

/**
 * The stage's double-tap timer: ticks after delay ms, repeatCount times, on the main looper; its
 * tick is a CancellableEvent.
 */
class DetouchTimer(delay: Int, repeatCount: Int) {
    private val timer = Timer(delay, repeatCount)

    @JvmField
    val onTick = Signal<CancellableEvent>()

    init {
        timer.onTick.add { onTick.dispatch(CancellableEvent("tick")) }
    }

    fun start() = timer.start()

    fun stop() = timer.stop()

    fun reset() = timer.reset()

    fun isRunning(): Boolean = timer.isRunning()
}
