package rs.lib.mp.time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats a local time (ms, as made by TimeUtil.toLocalTime) as clock text: "14:05", or on a 12-hour clock
 * "2:05 PM" (ampm adds the AM/PM mark); withSeconds adds seconds.
 */
class TimeFormat {
    var is24Hour = true

    fun formatTime(localTime: Long, withSeconds: Boolean, ampm: Boolean): String {
        val pattern = (if (is24Hour) "HH:mm" else "h:mm") + (if (withSeconds) ":ss" else "") +
            (if (!is24Hour && ampm) " a" else "")
        val f = SimpleDateFormat(pattern, Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(localTime))
    }

    companion object {
        private val instance = TimeFormat()

        @JvmStatic
        fun getInstance(): TimeFormat = instance
    }
}
