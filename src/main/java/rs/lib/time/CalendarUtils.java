/*
 * Converts between Calendar objects and ISO-style "yyyy-MM-dd" and "yyyy-MM-ddTHH:mm:ss" text,
 * using TimeUtils' regex patterns to parse and TimeUtils.padTwoDigits to format. The parsers write
 * into a Calendar the caller passes in and return that same object, or null when the text is empty
 * or does not match. getThreadCalendar hands out one reusable GMT Gregorian calendar per thread
 * id, kept in a static map under the class lock. Callers should treat that calendar as scratch
 * space, because the next call on the same thread changes it.
 */
package rs.lib.time;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;

public class CalendarUtils {
    /**
     * Keyed by thread id and never pruned, so it gains one entry for each distinct thread that
     * asks for a calendar.
     */
    private static HashMap<Long, Calendar> threadCalendars = new HashMap<Long, Calendar>();

    /**
     * use this only to compute tmp dates. don't save pointers to created objects
     * @return calendar instance
     */
    public synchronized static Calendar getThreadCalendar() {
        Calendar cal = threadCalendars.get(Thread.currentThread().getId());
        if (cal == null) {
            cal = newCalendar();
            threadCalendars.put(Thread.currentThread().getId(), cal);
        }
        // Reset on every call because an earlier user of the same calendar may have switched its
        // zone.
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        return cal;
    }

    public static Calendar parseDate(Calendar cal, String date) {
        if (date==null || "".equals(date)) return null;
        Matcher m = TimeUtils.isoDatePattern.matcher(date);
        if (!m.matches()) return null;


        int year = Integer.parseInt(m.group(1));
        // The text month is 1-based but Calendar.MONTH is 0-based, so "03" becomes 2.
        int month = Integer.parseInt(m.group(2)) - 1;
        int day = Integer.parseInt(m.group(3));

        // clear() zeroes the time fields, so the result is midnight of that date; without it the
        // calendar's previous time of day would remain.
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        return cal;
    }

    public static Calendar parseDateTime(Calendar cal, String iso) {
        if (iso==null || "".equals(iso)) return null;

        Matcher m = TimeUtils.isoDateTimePattern.matcher(iso);

        if (!m.matches()) return null;

        // No clear() here; instead every field from year down to millisecond is set below, so none
        // of the old date or time survives.
        int year = Integer.parseInt(m.group(1));
        int month = Integer.parseInt(m.group(2)) - 1;
        int day = Integer.parseInt(m.group(3));

        // Groups 5, 6 and 8 are optional: a missing or empty group counts as zero, e.g. the seconds
        // of "2026-12-15T18:20". Group numbers depend on TimeUtils.isoDateTimePattern.
        String hourS = m.group(5);
        int hour = hourS != null && hourS.length() != 0 ? Integer.parseInt(hourS) : 0;
        String minuteS = m.group(6);
        int minute = minuteS != null && minuteS.length() != 0 ? Integer.parseInt(minuteS) : 0;
        String secondS = m.group(8);
        int second = secondS != null && secondS.length() != 0 ? Integer.parseInt(secondS) : 0;
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    public static String formatDateTime(Calendar cal) {
        if (cal == null) return null;
        String str = formatDate(cal);
        str += "T";
        // Millisecond values are dropped from the output.
        str += TimeUtils.padTwoDigits(cal.get(Calendar.HOUR_OF_DAY)) + ":" + TimeUtils.padTwoDigits(cal.get(Calendar.MINUTE)) + ":" + TimeUtils.padTwoDigits(cal.get(Calendar.SECOND));
        return str;
    }

    public static String formatDate(Calendar cal) {
        if (cal==null) return null;
        // The year is not padded, and the month is shifted back to 1-based.
        return cal.get(Calendar.YEAR)+"-"+ TimeUtils.padTwoDigits((cal.get(Calendar.MONTH) + 1)) +"-"+ TimeUtils.padTwoDigits((cal.get(Calendar.DAY_OF_MONTH)));
    }

    public static Calendar newCalendar() {
        // A fixed locale makes the calendar's behaviour independent of the device's default
        // locale.
        return new GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"), Locale.ENGLISH);
    }

    public static Calendar getCalendar() {
        return getThreadCalendar();
    }
}
