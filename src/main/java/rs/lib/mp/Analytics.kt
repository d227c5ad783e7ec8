package rs.lib.mp

/**
 * Analytics: the one class behind Analytics.logEvent and EventTracker.instance.logEvent. Events
 * are logged and kept in events (the last 100); the service itself is not part of the app.
 */
object Analytics {
    class LoggedEvent(val name: String, val params: Map<String, String>?)

    @JvmField
    val instance = this

    @JvmStatic
    val events = ArrayList<LoggedEvent>()

    @JvmStatic
    fun logEvent(name: String, params: Map<String, String>?) {
        synchronized(events) {
            events.add(LoggedEvent(name, params?.let { HashMap(it) }))
            while (events.size > 100) events.removeAt(0)
        }
        Logger.info("Analytics, event=$name, params=$params")
    }
}
