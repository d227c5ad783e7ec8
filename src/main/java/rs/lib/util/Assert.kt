package rs.lib.util

import rs.lib.mp.DebugFlags
import rs.lib.mp.Logger

/**
 * A failed check throws an IllegalStateException with the message in strict mode; otherwise it is
 * logged and the caller goes on (callers handle the failed case after the check).
 */
object Assert {
    @JvmStatic
    fun check(value: Boolean, message: String?) {
        if (value) return
        if (DebugFlags.strict) throw IllegalStateException(message)
        Logger.severe("Assert failed: $message")
    }

    @JvmStatic
    fun assertTrue(value: Boolean, message: String?) = check(value, message)

    @JvmStatic
    fun assertFalse(value: Boolean, message: String?) = check(!value, message)

    @JvmStatic
    fun assertNull(value: Any?, message: String?) = check(value == null, message)

    @JvmStatic
    fun assertNotNull(value: Any?, message: String?) = check(value != null, message)
}
