package rs.lib.mp.time

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * Frame ticker of a stage: ticks every 16 ms while enabled; delta is ms since the previous tick.
 */
class Ticker {
    @JvmField
    val onTick = Signal<Event>()
    private val timer = Timer(16)

    /** ms since the previous tick, set before each onTick dispatch. */
    @JvmField
    var delta = 0f

    fun getDelta(): Float = delta

    init {
        timer.onTick.add {
            delta = timer.delta
            onTick.dispatch(it)
        }
    }

    fun setEnabled(value: Boolean) {
        if (value) timer.start() else timer.stop()
    }
}
