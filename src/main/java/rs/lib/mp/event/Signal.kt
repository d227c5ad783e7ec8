package rs.lib.mp.event

/**
 * The one listener list of the app. CallbackList, EventDispatcher and the task signals are this
 * class. Listeners added during a dispatch are called from the next dispatch on; removed ones are
 * skipped at once.
 */
@Suppress("UNCHECKED_CAST")
open class Signal<T> {
    private class Entry<T>(val listener: EventListener<in T>, val once: Boolean)

    private var entries = ArrayList<Entry<T>>()

    fun add(listener: EventListener<in T>) = add(listener, false)

    fun add(listener: EventListener<in T>, once: Boolean) {
        if (has(listener)) return
        val copy = ArrayList(entries)
        copy.add(Entry(listener, once))
        entries = copy
    }

    fun addListener(listener: EventListener<in T>) = add(listener, false)

    fun addOnce(listener: EventListener<in T>) = add(listener, true)

    fun once(listener: EventListener<in T>) = add(listener, true)

    fun remove(listener: EventListener<*>?) {
        val copy = ArrayList(entries)
        if (copy.removeAll { it.listener === listener }) entries = copy
    }

    fun removeListener(listener: EventListener<*>?) = remove(listener)

    fun removeAll() {
        entries = ArrayList()
    }

    fun clear() = removeAll()

    fun has(listener: EventListener<*>?): Boolean = entries.any { it.listener === listener }

    fun dispatch(value: T?) {
        val snapshot = entries
        for (entry in snapshot) {
            if (!entries.contains(entry)) continue
            if (entry.once) remove(entry.listener)
            entry.listener.onEvent(value as T)
        }
    }

    fun dispatchEvent(value: T?) = dispatch(value)

    /** Dispatches null, for lists whose listeners need no value. */
    fun fire() = dispatch(null)
}

open class EventDispatcher<T> : Signal<T>()
