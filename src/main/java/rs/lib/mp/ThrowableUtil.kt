package rs.lib.mp

import java.io.PrintWriter
import java.io.StringWriter

/** Throwable text. */
object ThrowableUtil {
    /** The class, message and stack trace of t, with its causes. */
    @JvmStatic
    fun stackTraceToString(t: Throwable?): String {
        if (t == null) return "null"
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }

    /** The caller's stack, without this method's frames. */
    @JvmStatic
    fun currentStackTrace(): String {
        val frames = Throwable().stackTrace
        return frames.drop(1).joinToString("\n") { "    at $it" }
    }
}
