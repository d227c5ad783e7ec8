/*
 * Plain JUnit tests of TimeUtils' static helpers: an hour range with exclusive bounds that may
 * wrap midnight, a GMT offset string with sign and zero-padded hours and minutes, and a date whose
 * part order depends on the language.
 */
package app.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeUtilsTest {
    @Test
    public void timeRangeWrapsPastMidnightWithExclusiveBounds() {
        // The range 22 to 2 wraps past midnight, so 1 and 23 fall inside and 12 falls outside. The
        // start 22 and, in the plain range, the end 18 are excluded.
        assertTrue(TimeUtils.isInTimeRange(1f, 22f, 2f));
        assertTrue(TimeUtils.isInTimeRange(23f, 22f, 2f));
        assertFalse(TimeUtils.isInTimeRange(12f, 22f, 2f));
        assertFalse(TimeUtils.isInTimeRange(22f, 22f, 2f));
        assertTrue(TimeUtils.isInTimeRange(10f, 8f, 18f));
        assertFalse(TimeUtils.isInTimeRange(18f, 8f, 18f));
    }

    @Test
    public void gmtOffsetKeepsSignAndPadsHoursAndMinutes() {
        assertEquals("GMT+0530", TimeUtils.formatGmtOffset(5.5f));
        // The fraction of an hour becomes minutes: 0.75 h gives 45 and 0.5 h gives 30.
        assertEquals("GMT-0345", TimeUtils.formatGmtOffset(-3.75f));
        // An offset of 25 hours is expected to come out as one hour.
        assertEquals("GMT+0100", TimeUtils.formatGmtOffset(25f));
        assertEquals("GMT+1200", TimeUtils.formatGmtOffset(12f));
    }

    @Test
    public void dateOrderIsJapaneseOnlyForJa() {
        // For "ja" the order is month, day, weekday. Any other language, and null, gives weekday,
        // month, day.
        assertEquals("12月3日 月", TimeUtils.formatDate("月", "12月", "3", "ja"));
        assertEquals("Mon Dec 3", TimeUtils.formatDate("Mon", "Dec", "3", "en"));
        assertEquals("Mon Dec 3", TimeUtils.formatDate("Mon", "Dec", "3", null));
    }
}
