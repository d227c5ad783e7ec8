package rs.lib.mp.time

object TimeUtil {
    const val HOUR_MS = 3600000L

    /** Local time in ms for a UTC time and a time zone offset in hours (5.5 = GMT+05:30). */
    @JvmStatic
    fun toLocalTime(utcMs: Long, timeZone: Float): Long = utcMs + Math.round(timeZone * HOUR_MS)
}
