package rs.lib.util

/** Checks that throw an IllegalStateException with the message when they fail. */
object Assert {
    @JvmStatic
    fun check(value: Boolean, message: String?) {
        if (!value) throw IllegalStateException(message)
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
