package rs.lib.time;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import rs.lib.Logger;
import rs.lib.event.Signal;
import rs.lib.locale.DateNames;

public class TimeUtils {
    public static Signal onChange = new Signal();

    /**
     * use this only to compute tmp dates. don't save pointers to created objects
     */
    private static HashMap<Long, Calendar> threadCalendars = new HashMap<Long, Calendar>();

    /**
     * Zero means no override; any other value fixes the clock for all Moments and the tickers that
     * use them.
     */
    private static long overrideGmt = 0;

    public static long getNowGmt() {
        if (overrideGmt != 0) return overrideGmt;

        long offset = TimeUtils2.getHourOffset();
        // The offset is treated as minutes in this sum, even though the name says hours.
        long t = System.currentTimeMillis() + offset* 60 * 1000;
        return t;
    }

    public static long getNowInZone(float tz) {
        return toLocal(getNowGmt(), tz);
    }

    public static long getNowWithoutZone() {
        return getNowInZone(0);
    }

    /**
     * convert to local time in millis.
     *
     * @param gmt     time in millis in GMT time zone
     * @param timeZone time zone offset in hours
     * @return time converted to the time zone
     */
    public static long toLocal(long gmt, float timeZone) {
        if (gmt == 0) {
            throw new IllegalStateException("gmt is NaN");
        }
        // NaN time zone means the device's default time zone
        if (Float.isNaN(timeZone)) {
            final Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            // Uses the device zone and its daylight saving offset at the current instant, not at
            // the given time.
            final int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            return gmt + offset;
        }

        // Fractional zones are kept; +5.5 hours adds 19,800,000 ms.
        long tims = gmt + (long) (timeZone * (60 * 60 * 1000));
        if (tims < 24 * 60 * 60 * 1000) Logger.logSevere("tims < day");
        return tims;
    }

    public static long toGmt(long localTime, float timeZone) {
        if (localTime == 0) {
            throw new IllegalStateException("localTime is NaN");
        }
        // NaN time zone means the device's default time zone
        if (Float.isNaN(timeZone)) {
            final Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            final int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            return localTime - offset;
        }
        long tims = localTime - (long) (timeZone * (60 * 60 * 1000));
        return tims;
    }

    /**
     * return date at a certain time zone
     *
     * @param date
     * @param timeZone
     * @return result of TimeUtils.floorToDay plus time zone offset
     */
    public static long getDateAt(long date, float timeZone) {
        if (date == 0) {
            throw new IllegalStateException("date is NaN");
        }
        long t = TimeUtils.floorToDayIfSet(date) + (long) (timeZone * (60 * 60 * 1000));
        return t;
    }

    public static float getRealHour(long time) {
        if (time == 0) return (float) Double.NaN;
        // Truncates to whole seconds, so an hour never shows a part of a second.
        time = time / 1000 * 1000;
        return (time % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000.0f);
    }

    public static float getMinuteOfHour(long time) {
        if (time == 0) return (float) Double.NaN;
        time = time / 1000 * 1000;
        return (time % (60 * 60 * 1000)) / (60 * 1000.0f);
    }

    public static float getSecondOfMinute(long time) {
        if (time == 0) return (float) Double.NaN;
        return (time % (60 * 60 * 1000) % (60 * 1000)) / 1000.0f;
    }

    public static long floorToDayIfSet(long l) {
        if (l == 0) return l;
        return floorToDay(l);
    }

    public static long floorToDay(long l) {
        if (l == 0) return l;

        // Integer division truncates toward zero before Math.floor, so times before the epoch
        // round up, not down.
        long d = (long) (Math.floor(l / (24 * 60 * 60 * 1000)) * 24 * 60 * 60 * 1000);
        if (d == 0) {
            Logger.logSevere("l is 0");
        }

        return d;
    }

    /**
     * get number of days between two dates
     *
     * @param l1 start day
     * @param l2 end day
     */
    public static long daysBetween(long l1, long l2) {
        long l3 = toDayNumber(l1) - toDayNumber(l2);
        return l3;
    }

    /**
     * return 0 if dates are the same, -1 if ld1 is less than ld2, 1 if ld1 is more than ld2
     *
     * @param ld1       gmt datetime
     * @param ld2       gmt datetime
     * @param withYears also compare years
     */
    public static int compareDates(long ld1, long ld2, boolean withYears) {
        // Any zero means not equal, and the result is 1 whichever side it is on.
        if (ld1 == 0 || ld2 == 0) return ld1 == ld2 ? 0 : 1;
        if (withYears) {
            int res = compareInts(getYear(ld1), getYear(ld2));
            if (res != 0) return res;
        }

        int res = compareInts(getMonth(ld1), getMonth(ld2));
        if (res != 0) return res;

        res = compareInts(getDayOfMonth(ld1), getDayOfMonth(ld2));
        if (res != 0) return res;

        return 0;
    }

    /**
     * Zero stays zero, so an unset time counts as day 0, the same as the first day of the epoch.
     */
    public static long toDayNumber(long ldate) {
        if (ldate == 0) return 0;
        return (long) Math.floor(ldate / (24 * 60 * 60 * 1000));
    }

    public static long toHourNumber(long ldate) {
        if (ldate == 0) {
            throw new IllegalStateException("ldate is NaN");
        }
        return (long) Math.floor(ldate / (60 * 60 * 1000));
    }

    public static long toMinuteNumber(long ldate) {
        if (ldate == 0) {
            throw new IllegalStateException("ldate is NaN");
        }
        return (long) Math.floor(ldate / (60 * 1000));
    }

    public static int getYear(long ldate) {
        if (ldate == 0) {
            throw new IllegalStateException("ldate is NaN");
        }
        Calendar cal = getCalendar();
        cal.setTimeInMillis(ldate);
        return cal.get(Calendar.YEAR);
    }

    public static int getMonth(long ldate) {
        if (ldate == 0) {
            throw new IllegalStateException("ldate is NaN");
        }
        Calendar cal = getCalendar();
        cal.setTimeInMillis(ldate);
        return cal.get(Calendar.MONTH);
    }

    public static int getDayOfMonth(long ldate) {
        if (ldate == 0) {
            throw new IllegalStateException("ldate is NaN");
        }
        Calendar cal = getCalendar();
        cal.setTimeInMillis(ldate);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * get day of a week
     *
     * @param ldate
     * @return Calendar.SUNDAY, MONDAY, etc
     */
    public static int getDayOfWeek(long ldate) {
        if (ldate == 0) {
            throw new IllegalStateException("ldate is NaN");
        }
        Calendar cal = getCalendar();
        cal.setTimeInMillis(ldate);
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    public static int getHour(long ldate) {
        if (ldate == 0) {
            throw new IllegalStateException("ldate is NaN");
        }
        Calendar cal = getCalendar();
        cal.setTimeInMillis(ldate);
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinute(long ldate) {
        if (ldate == 0) {
            throw new IllegalStateException("ldate is NaN");
        }
        Calendar cal = getCalendar();
        cal.setTimeInMillis(ldate);
        return cal.get(Calendar.MINUTE);
    }

    public static int getSecond(long ldate) {
        if (ldate == 0) {
            throw new IllegalStateException("ldate is NaN");
        }
        Calendar cal = getCalendar();
        cal.setTimeInMillis(ldate);
        return cal.get(Calendar.SECOND);
    }

    public static long toDayCount(long ldate) {
        if (ldate == 0) return 0;
        return ldate / (24 * 60 * 60 * 1000);
    }

    public static boolean hasFormattedValue(TimeFormat tfmt, long tims) {
        String txt = tfmt.formatAmPmOnly(tims);
        return !"".equals(txt);
    }

    public static long fromJavaDate(Date date) {
        // Adds the device zone offset to the instant, so the result is the device wall-clock time
        // read as GMT milliseconds.
        long offset = date.getTimezoneOffset() * 60 * 1000L;
        long tims = date.getTime() - offset;
        return tims;
    }

    public static long fromYmd(int year, int month, int day) {
        return fromYmdHms(year, month, day, 0, 0, 0);
    }

    public static long fromYmdHms(int year, int month, int day, int hour, int minute, int second) {
        Date date = new Date(year - 1900, month - 1, day, hour, minute, second);
        return fromJavaDate(date);
    }

    public static String toDisplayString(long tims) {
        return formatDateTime(tims);
    }

    public static long parseDate(String date) {
        if ("".equals(date) || date == null) return 0;
        Calendar cal = CalendarUtils.parseDate(getCalendar(), date);
        if (cal == null) return 0;
        return cal.getTimeInMillis();
    }

    public static long parseDateTime(String date) {
        Calendar cal = CalendarUtils.parseDateTime(getCalendar(), date);
        if (cal == null) return 0;
        return cal.getTimeInMillis();
    }

    public static String formatDateTime(long ldate) {
        if (ldate == 0) return null;
        Calendar cal = getCalendar();
        cal.setTimeInMillis(ldate);
        return CalendarUtils.formatDateTime(cal);
    }

    public static String formatDate(long ldate) {
        if (ldate == 0) return null;
        Calendar cal = getCalendar();
        cal.setTimeInMillis(ldate);
        return CalendarUtils.formatDate(cal);
    }

    public static String formatTime(long tims) {
        if (tims == 0) return null;
        return TimeUtils2.padTwoDigits(getHour(tims)) + ":" + TimeUtils2.padTwoDigits(getMinute(tims)) + ":" + TimeUtils2.padTwoDigits(getSecond(tims));
    }

    public static String formatDayName(long time, String lang) {

        Calendar calendar1 = TimeUtils.getCalendar();
        calendar1.setTimeInMillis(time);
        // Fields 5 and 7 are Calendar.DAY_OF_MONTH and Calendar.DAY_OF_WEEK; the day of the week
        // is 1-based, so it is reduced by one to index the name list.
        String dayOfMonth1 = calendar1.get(5) + "";
        return "ja".equals(lang) ? dayOfMonth1 + " " + (String) DateNames.getTwoLetterDayNames().get(calendar1.get(7) - 1) : (String) DateNames.getTwoLetterDayNames().get(calendar1.get(7) - 1) + " " + dayOfMonth1;

    }

    /**
     * Same per-thread cache as in CalendarUtils but in a separate map, so a thread holds two
     * calendars.
     */
    private synchronized static Calendar getCalendar() {
        Calendar cal = threadCalendars.get(Thread.currentThread().getId());
        if (cal == null) {
            cal = CalendarUtils.newCalendar();
            threadCalendars.put(Thread.currentThread().getId(), cal);
        }
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        return cal;
    }

    public static void setOverrideGmt(long gmt) {
        overrideGmt = gmt;
        // Listeners are notified even when the value is unchanged.
        onChange.dispatch(null);
    }

    private static int compareInts(int i1, int i2) {
        if (i1 < i2) return -1;
        if (i1 > i2) return 1;
        return 0;
    }

    public static boolean isUnset(long gmt) {
        return gmt==0;
    }

    public static boolean isNaN(long gmt) {
        return isUnset(gmt);
    }

    public static long now() {
        return getNowGmt();
    }

    public static long getNow(float tz) {
        return getNowInZone(tz);
    }

    public static long localNow(float tz) {
        return getNowInZone(tz);
    }

    public static long parseTime(String date) {
        return parseDateTime(date);
    }

    public static long startOfDay(long l) {
        return floorToDay(l);
    }

    public static long trimToDay(long l) {
        return floorToDay(l);
    }
}
