package yo.lib.model.location.moment

import java.util.TimeZone
import rs.lib.event.CallbackList
import rs.lib.mp.event.Event

/**
 * The moment shown: live (the current local time of the location) or a fixed local time.
 */
class Moment(private val model: MomentModel) {
    var isLive = true
        private set
    private var localTimeMs = 0L

    fun getLocalTimeMs(): Long = if (isLive) System.currentTimeMillis() + model.timeZoneOffsetMs else localTimeMs

    fun setLocalTime(ms: Long) {
        if (!isLive && localTimeMs == ms) return
        isLive = false
        localTimeMs = ms
        model.onChange.dispatch(null)
    }

    fun setLive() {
        if (isLive) return
        isLive = true
        model.onChange.dispatch(null)
    }
}

class MomentController(private val model: MomentModel) {
    val moment: Moment
        get() = model.moment

    /** Shows this local time at once. */
    var instantLocalTimeMs: Long
        get() = moment.getLocalTimeMs()
        set(value) = moment.setLocalTime(value)

    fun goLive() = moment.setLive()
}

class MomentModel {
    @JvmField
    val onChange = CallbackList<Event>()
    /** Offset of the location's local time from UTC. */
    @JvmField
    var timeZoneOffsetMs: Long = TimeZone.getDefault().getOffset(System.currentTimeMillis()).toLong()
    @JvmField
    val moment = Moment(this)
    @JvmField
    val momentController = MomentController(this)
}
