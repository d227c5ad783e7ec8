package rs.lib.mp

/**
 * Analytics: the one class behind Analytics.logEvent and EventTracker.instance.logEvent. Events
 * are logged; the service itself is not part of the app.
 */
object Analytics {
    @JvmField
    val instance = this

    @JvmStatic
    fun logEvent(name: String, params: Map<String, String>?) {
        Logger.info("Analytics, event=$name, params=$params")
    }
}
