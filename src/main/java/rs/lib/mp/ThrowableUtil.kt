package rs.lib.mp

import java.io.PrintWriter
import java.io.StringWriter

/**
 * Throwable text: the one class behind ThrowableUtil, ErrorUtil, ExceptionUtils, StackTraceUtil and
 * Diagnostics.
 */
object ThrowableUtil {
    /** The class, message and stack trace of t, with its causes. */
    @JvmStatic
    fun describe(t: Throwable?): String = stackTraceToString(t)

    @JvmStatic
    fun stackTraceToString(t: Throwable?): String {
        if (t == null) return "null"
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }

    @JvmStatic
    fun stackTraceOf(t: Throwable?): String = stackTraceToString(t)

    /** The caller's stack, without this method's frames. */
    @JvmStatic
    fun currentStackTrace(): String {
        val frames = Throwable().stackTrace
        return frames.drop(1).joinToString("\n") { "    at $it" }
    }

    @JvmStatic
    fun getStackTrace(): String = currentStackTrace()
}
