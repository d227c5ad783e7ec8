package rs.lib.mp

/**
 * Error reporting. Keys set before a report are attached to it and then cleared; reports are
 * logged.
 */
class ErrorReporter private constructor() {
    companion object {
        private val params = LinkedHashMap<String, String?>()

        @JvmStatic
        @Synchronized
        fun setParam(key: String, value: Any?) {
            params[key] = value?.toString()
        }

        @JvmStatic
        fun report(e: Throwable) {
            val reportParams = synchronized(this) {
                val p = LinkedHashMap(params)
                params.clear()
                p
            }
            Logger.error("ErrorReporter.report(), params=" + reportParams, e)
        }
    }
}
