package rs.lib.mp

/**
 * Error reporting: the one class behind ErrorReporter, CrashReport, CrashReporter and Log. Keys set
 * before a report are attached to it and then cleared; reports are logged and kept in reports
 * (the last 50).
 */
class ErrorReporter private constructor() {
    class Report(val throwable: Throwable, val params: Map<String, String?>) {
        override fun toString(): String = "Report(" + throwable + ", params=" + params + ")"
    }

    companion object {
        @JvmField
        val instance = ErrorReporter.Companion

        private val params = LinkedHashMap<String, String?>()

        @JvmStatic
        val reports = ArrayList<Report>()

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
            val report = synchronized(this) {
                val r = Report(e, LinkedHashMap(params))
                params.clear()
                reports.add(r)
                while (reports.size > 50) reports.removeAt(0)
                r
            }
            Logger.error("ErrorReporter.report(), params=" + report.params, e)
        }

        @JvmStatic
        fun reportError(e: Throwable) = report(e)

        @JvmStatic
        fun reportException(e: Throwable) = report(e)

        @JvmStatic
        fun logException(e: Throwable) = report(e)
    }
}
