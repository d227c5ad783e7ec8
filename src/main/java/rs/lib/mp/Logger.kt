/*
 * Writes every logged message both to the Android log under one tag and to an in-memory history
 * capped at HISTORY_SIZE lines. All logging methods pass through write. The formatted variants put
 * the tag first and call String.format only when arguments are given. report logs an error,
 * attaches the details to ErrorReporter and reports an IllegalStateException built from the
 * message.
 */
package rs.lib.mp

import android.util.Log

/**
 * The app's log. Keeps the last lines in history and counts the loader threads
 * (runningThreadCount, totalThreadCount).
 */
object Logger {
    private const val TAG = "yo"
    private const val HISTORY_SIZE = 100

    @JvmField
    var isDebug = false

    @JvmField
    var speedFactor = 1f

    @JvmField
    var runningThreadCount = 0

    @JvmField
    var totalThreadCount = 0

    private val lines = ArrayDeque<String>()

    /** The last logged lines, oldest first. */
    @JvmStatic
    val history: String
        get() = synchronized(lines) { lines.joinToString("\n") }

    @JvmStatic
    fun getDebugInfo(): String = "runningThreadCount=$runningThreadCount, totalThreadCount=$totalThreadCount, memory=" +
        (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 + "KB"

    private fun write(priority: Int, message: String) {
        synchronized(lines) {
            lines.addLast(message)
            // Drops the oldest lines so that at most 100 remain. history takes the same lock, so
            // it never reads the deque in the middle of a trim.
            while (lines.size > HISTORY_SIZE) lines.removeFirst()
        }
        Log.println(priority, TAG, message)
    }

    private fun format(tag: String, format: String, args: Array<out Any?>): String =
        tag + ", " + (if (args.isEmpty()) format else String.format(format, *args))

    @JvmStatic
    fun log(message: String) = write(Log.DEBUG, message)

    @JvmStatic
    fun log(tag: String, format: String, vararg args: Any?) = write(Log.DEBUG, format(tag, format, args))

    @JvmStatic
    fun info(message: String) = write(Log.INFO, message)

    @JvmStatic
    fun info(tag: String, format: String, vararg args: Any?) = write(Log.INFO, format(tag, format, args))

    @JvmStatic
    fun warn(message: String) = write(Log.WARN, message)

    @JvmStatic
    fun warn(message: String, details: String?) = write(Log.WARN, "$message, $details")

    @JvmStatic
    fun error(message: String) = write(Log.ERROR, message)

    @JvmStatic
    fun error(message: String, details: String?) = write(Log.ERROR, "$message, $details")

    @JvmStatic
    fun error(message: String, e: Throwable?) = write(Log.ERROR, message + "\n" + ThrowableUtil.stackTraceToString(e))

    @JvmStatic
    fun error(e: Throwable) = write(Log.ERROR, ThrowableUtil.stackTraceToString(e))

    @JvmStatic
    fun severe(message: String) = write(Log.ERROR, "SEVERE $message")

    @JvmStatic
    fun severe(message: String, details: String?) = write(Log.ERROR, "SEVERE $message, $details")

    /** Logs and hands the problem to ErrorReporter. */
    @JvmStatic
    fun report(message: String) = report(message, null)

    @JvmStatic
    fun report(message: String, details: String?) {
        error(message, details)
        // Set just before report, so the details go with this report, which then clears the stored
        // params.
        if (details != null) ErrorReporter.setParam("details", details)
        ErrorReporter.report(IllegalStateException(message))
    }
}
