package rs.lib.mp

/**
 * Error reporting: the one class behind ErrorReporter, CrashReport, CrashReporter and Log. Keys set
 * before a report are attached to it and then cleared; reports are logged.
 */
class ErrorReporter private constructor() {
    companion object {
        @JvmField
        val instance = ErrorReporter.Companion

        private val params = LinkedHashMap<String, String?>()

        @JvmStatic
        @Synchronized
        fun setParam(key: String, value: Any?) {
            params[key] = value?.toString()
        }

        @JvmStatic
        fun setValue(key: String, value: Any?) = setParam(key, value)

        @JvmStatic
        fun setKey(key: String, value: Any?) = setParam(key, value)

        @JvmStatic
        fun setExtra(key: String, value: Any?) = setParam(key, value)

        @JvmStatic
        fun setString(key: String, value: String?) = setParam(key, value)

        @JvmStatic
        fun setInt(key: String, value: Int) = setParam(key, value)

        @JvmStatic
        fun report(e: Throwable) {
            val reportParams = synchronized(this) {
                val p = LinkedHashMap(params)
                params.clear()
                p
            }
            Logger.error("ErrorReporter.report(), params=" + reportParams, e)
        }

        @JvmStatic
        fun reportError(e: Throwable) = report(e)

        @JvmStatic
        fun reportException(e: Throwable) = report(e)

        @JvmStatic
        fun logException(e: Throwable) = report(e)
    }
}
