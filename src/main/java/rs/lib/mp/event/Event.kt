package rs.lib.mp.event

open class Event(@JvmField val type: String) {
    var consumed = false
        private set

    fun isConsumed(): Boolean = consumed

    fun consume() {
        consumed = true
    }

    companion object {
        val genericType = "generic"

        @JvmStatic
        fun create(): Event = Event(genericType)
    }
}

open class DataEvent(type: String, @JvmField val data: Any?) : Event(type)

/** A model change, carrying the change (delta) as data. */
open class ChangeEvent(type: String, data: Any?) : DataEvent(type, data)

open class DeltaEvent(type: String, delta: Any?) : ChangeEvent(type, delta) {
    constructor(source: Event, delta: Any?) : this(source.type, delta)

    val delta: Any? get() = data
}

/** An event a listener may consume; the dispatcher reads consumed afterwards. */
open class CancellableEvent(type: String = Event.genericType) : Event(type)

object EventListeners {
    @JvmStatic
    fun <T> create(block: (T?) -> Unit): EventListener<T> = EventListener { block(it) }
}
