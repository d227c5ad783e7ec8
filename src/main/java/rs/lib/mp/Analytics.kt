package rs.lib.mp

/**
 * Analytics: events are logged; the service itself is not part of the app.
 */
object Analytics {
    @JvmStatic
    fun logEvent(name: String, params: Map<String, String>?) {
        Logger.info("Analytics, event=$name, params=$params")
    }
}
