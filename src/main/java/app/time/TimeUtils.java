/*
 * Static helpers for hour-of-day ranges that may wrap past midnight, for GMT offset strings and
 * for day, month and date ordering.
 */
package app.time;

public final class TimeUtils {
    public static final TimeUtils instance = new TimeUtils();

    private TimeUtils() {
    }

    /**
     * Both ends are exclusive. A range that wraps midnight is shifted by 24, e.g. start 22 and end
     * 2 give end 26, and time 1 becomes 25, which is inside.
     */
    public static final boolean isInTimeRange(float time, float start, float end) {
        if (end < start) {
            end += 24.0f;
            if (time < start) {
                time += 24.0f;
            }
        }
        return time > start && time < end;
    }

    public static final String formatGmtOffset(float timeZone) {
        // The offset is taken modulo 24 and keeps its sign, e.g. 26 gives 2 and -3.75 stays -3.75.
        float gmtOffset = timeZone % 24;
        // Hours and minutes come from the absolute offset, the sign is written separately
        int hours = (int) Math.floor(Math.abs(gmtOffset));
        StringBuilder sb = new StringBuilder();
        sb.append("GMT");
        if (gmtOffset >= 0) {
            sb.append("+");
        } else {
            sb.append("-");
        }
        if (hours / 10 == 0) {
            sb.append("0");
        }
        sb.append(Math.abs(hours));
        double fraction = Math.abs(gmtOffset) - hours;
        double minutesPerHour = 60.0d;
        // Minutes are floored, e.g. 5.5 gives GMT+0530 and -3.75 gives GMT-0345.
        int minutes = (int) Math.floor(fraction * minutesPerHour);
        if (minutes / 10 == 0) {
            sb.append("0");
        }
        sb.append(minutes);
        return sb.toString();
    }

    public static final String formatDate(String dayText, String monthText, String dateText, String lang) {
        // Japanese puts the month first, then the date with the day suffix, then the weekday;
        // every other language gets "day month date".
        if ("ja".equals(lang)) {
            return monthText + dateText + "日 " + dayText;
        }
        return dayText + " " + monthText + " " + dateText;
    }
}
