/*
 * Static helpers for times held as ms since the epoch, where a local time is the GMT value shifted
 * by a zone offset in hours. The current time comes from the system clock plus a correction in
 * minutes, or from a fixed override. Field getters use a per-thread GMT calendar, so they read the
 * fields of the value exactly as given. The rest formats, parses and builds localized text. Zero
 * means unset: some methods return 0, null or NaN for it, and others throw IllegalStateException.
 */
package rs.lib.time;

import android.content.Context;
import android.support.annotation.UiThread;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import rs.lib.Logger;
import rs.lib.event.Signal;
import rs.lib.locale.DateNames;
import rs.lib.locale.RsLocale;
import rs.lib.util.FloatMath;

public class TimeUtils {
    public static Signal onChange = new Signal();

    /**
     * use this only to compute tmp dates. don't save pointers to created objects
     */
    private static HashMap<Long, Calendar> threadCalendars = new HashMap<Long, Calendar>();

    /**
     * When nonzero, getNowGmt returns this instead of the clock.
     */
    private static long overrideGmt = 0;

    public static long getNowGmt() {
        if (overrideGmt != 0) return overrideGmt;

        long offset = getGmtCorrectionMinutes();
        // The correction is in minutes; for example, 5 adds 300,000 ms.
        return System.currentTimeMillis() + offset* 60 * 1000;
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
            // Uses the device zone's current offset plus its daylight offset, taken now rather
            // than at the given time.
            final int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            return gmt + offset;
        }

        // For example, zone 5.5 adds 19,800,000 ms.
        long tims = gmt + (long) (timeZone * (60 * 60 * 1000));
        // A result under one day is only logged and still returned.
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
        // Exact inverse of toLocal for a numeric zone.
        return localTime - (long) (timeZone * (60 * 60 * 1000));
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
        // Floors to the GMT day first, then adds the offset, so the result is midnight shifted by
        // the zone.
        return TimeUtils.floorToDayIfSet(date) + (long) (timeZone * (60 * 60 * 1000));
    }

    public static float getRealHour(long time) {
        if (time == 0) return (float) Double.NaN;
        // Milliseconds are dropped first, so 13:30:00.999 gives exactly 13.5.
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
        // No truncation here, so fractional seconds remain.
        return (time % (60 * 60 * 1000) % (60 * 1000)) / 1000.0f;
    }

    public static long floorToDayIfSet(long l) {
        if (l == 0) return l;
        return floorToDay(l);
    }

    public static long floorToDay(long l) {
        if (l == 0) return l;

        // Cuts off the time of day; for example, 1.5 days of ms gives 86,400,000.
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
        // Positive when l1 falls on a later day than l2.
        return toDayNumber(l1) - toDayNumber(l2);
    }

    /**
     * return 0 if dates are the same, -1 if ld1 is less than ld2, 1 if ld1 is more than ld2
     *
     * @param ld1       gmt datetime
     * @param ld2       gmt datetime
     * @param withYears also compare years
     */
    public static int compareDates(long ld1, long ld2, boolean withYears) {
        // If either side is unset, they are equal only when both are 0; otherwise the result is 1.
        if (ld1 == 0 || ld2 == 0) return ld1 == ld2 ? 0 : 1;
        if (withYears) {
            int res = compareInts(getYear(ld1), getYear(ld2));
            if (res != 0) return res;
        }

        // Without years, only month and day count, so January comes before February whatever the
        // years.
        int res = compareInts(getMonth(ld1), getMonth(ld2));
        if (res != 0) return res;

        res = compareInts(getDayOfMonth(ld1), getDayOfMonth(ld2));
        if (res != 0) return res;

        return 0;
    }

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
        // The calendar is in GMT, so this is the year of the value as given, with no zone applied.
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
        // Whole days since the epoch, by plain division.
        return ldate / (24 * 60 * 60 * 1000);
    }

    public static boolean hasFormattedValue(TimeFormat tfmt, long tims) {
        String txt = tfmt.formatAmPmOnly(tims);
        // Empty text means the format shows no am/pm marker for this time.
        return !"".equals(txt);
    }

    public static long fromJavaDate(Date date) {
        // getTimezoneOffset is in minutes and positive west of GMT, so subtracting it turns the
        // device-local wall time into a GMT-based value; in a +2 zone it adds 7,200,000 ms.
        long offset = date.getTimezoneOffset() * 60 * 1000L;
        return date.getTime() - offset;
    }

    public static long fromYmd(int year, int month, int day) {
        return fromYmdHms(year, month, day, 0, 0, 0);
    }

    public static long fromYmdHms(int year, int month, int day, int hour, int minute, int second) {
        // Date takes the year minus 1900 and a 0-based month, so this method's month is 1-based;
        // the device zone is removed again by fromJavaDate.
        Date date = new Date(year - 1900, month - 1, day, hour, minute, second);
        return fromJavaDate(date);
    }

    public static String toDisplayString(long tims) {
        return formatDateTime(tims);
    }

    public static long parseDate(String date) {
        // Both empty and null map to 0, meaning unset.
        if ("".equals(date) || date == null) return 0;
        Calendar cal = CalendarUtils.parseDate(getCalendar(), date);
        if (cal == null) return 0;
        return cal.getTimeInMillis();
    }

    public static long parseDateTime(String date) {
        // The fields are read as GMT; a trailing Z or offset is accepted by the pattern, but its
        // groups are not read.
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
        // Each part comes from a separate calendar lookup of the same value.
        return padTwoDigits(getHour(tims)) + ":" + padTwoDigits(getMinute(tims)) + ":" + padTwoDigits(getSecond(tims));
    }

    public static String formatDayName(long time, String lang) {

        Calendar calendar = TimeUtils.getCalendar();
        calendar.setTimeInMillis(time);
        // The day of the week is 1-based, so it is reduced by one to index the name list.
        String dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH) + "";
        // For "ja", the day number comes before the day name; otherwise it comes after.
        return "ja".equals(lang) ? dayOfMonth + " " + DateNames.getTwoLetterDayNames().get(calendar.get(Calendar.DAY_OF_WEEK) - 1) : DateNames.getTwoLetterDayNames().get(calendar.get(Calendar.DAY_OF_WEEK) - 1) + " " + dayOfMonth;

    }

    /**
     * Same scheme as CalendarUtils.getThreadCalendar, but with its own map, so one thread can hold
     * a calendar in each.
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
        // Listeners on onChange are told; setting 0 returns getNowGmt to the clock.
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

    public static long referenceTime = 1356998400891L;
    /**
     * CalendarUtils.parseDateTime reads groups 1 to 3 for the date, 5 for hour, 6 for minute and 8
     * for seconds; groups 9 to 13 match the zone designator.
     */
    public static final Pattern isoDateTimePattern = Pattern.compile("(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?(Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?", Pattern.CASE_INSENSITIVE);
    public final static Pattern isoDatePattern = Pattern.compile("(\\d{4})-(\\d\\d?)-(\\d\\d?)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is an optional minus for negative values; the seconds group is matched but not read.
     */
    private static final Pattern hourMinutePattern = Pattern.compile("(-)?\\s*(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?", Pattern.CASE_INSENSITIVE);

    public static DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * When true, getGmtCorrectionMinutes returns 0.
     */
    public static boolean offsetDisabled = false;
    private static int gmtCorrectionMinutes = 0;

    public static String toHourMinuteString(float time) {
        if(Float.isNaN(time)) return null;
        int hour = (int)Math.floor(time);

        // Negative values round toward zero, so -1.5 gives hour -1 and 30 minutes: "-1:30".
        if(time < 0) hour = -(int)Math.floor(-time);

        return hour + ":" + padTwoDigits(Math.abs(Math.round(FloatMath.fractionPart(time) * 60)));
    }

    public static String toLocalizedDuration(float time) {
        if(Float.isNaN(time)) return null;
        int hour = (int)Math.floor(time);

        if(time < 0) hour = -(int)Math.floor(-time);

        String result = new String();
        // The hour part is left out when it is zero.
        if(hour != 0) result += hour + " " + RsLocale.localize("id_short_hour") + " ";
        result += Math.abs(Math.round(FloatMath.fractionPart(time) * 60)) + " " + RsLocale.localize("id_short_minute");
        return result;
    }

    static public String formatAgoShort(float inp)
    {
        return formatAgo(inp, false);
    }

    static public String formatAgo(float inp, boolean withSeconds)
    {
        if(Float.isNaN(inp)) return null;

        boolean negative = false;
        float value = inp;
        if(value < 0) {
            value = -value;
            negative = true;
        }

        // Input is in seconds; 3725 gives 62 minutes and 1 hour, which becomes "1 h 02 min" in the
        // "{0} ago" pattern.
        int minutes = (int)Math.floor(value / 60);
        int hours = (int)Math.floor(minutes / 60);

        int days = (int)Math.floor(hours / 24);

        // A day or more returns only the day count, without the "+" sign.
        if(days > 0) {
            if(days == 1) return "1 " + RsLocale.localize("day ago");
            return days + " " + RsLocale.localize("days ago");
        }

        String result = "";
        if(negative) result += "+";
        if(value == 0) result = "";
        if(hours != 0) result += hours + " " + RsLocale.localize("id_short_hour") + " ";

        int remainingMinutes = minutes % 60;
        String tmpStr = remainingMinutes + "";
        // Minutes are padded only when an hour part precedes them.
        if(hours != 0) tmpStr = padTwoDigits(remainingMinutes);
        result += tmpStr + " " + RsLocale.localize("id_short_minute");

        if(withSeconds) {
            int remainingSeconds = (int)(value % 60);
            tmpStr = padTwoDigits(remainingSeconds);
            result +=  " " + tmpStr + RsLocale.localize("id_short_second");
        }

        result = RsLocale.format("{0} ago", new String[] { result });

        return result;
    }

    public static String formatLocalizedDate(String monthStr, String yearStr, String dayStr, String languageCode)
    {
        if("ja".equals(languageCode))
        {
            // Japanese order puts year and day first and appends the 日 suffix, with the month
            // last.
            return yearStr + dayStr + "日 " + monthStr;
        }
        return monthStr + " " + yearStr + " " + dayStr;
    }

    public static String padTwoDigits(int value) {
        String str = Integer.toString(value);

        // Only one-character strings get a leading zero, so -5 stays "-5".
        if(str.length() == 1) {
            str = "0" + str;
        }

        return str;
    }

    public static float parseHourMinute(String source) {
        if(source == null) return Float.NaN;
        Matcher matcher = hourMinutePattern.matcher(source);
        if(!matcher.matches()) {
            return Float.NaN;
        }
        int hours = Integer.parseInt(matcher.group(2));
        int minutes = Integer.parseInt(matcher.group(3));

        float result = hours + minutes / 60f;
        // The sign is applied after hours and minutes are combined, so "-1:30" gives -1.5.
        if(matcher.group(1) != null && matcher.group(1).length() != 0) result = -result;
        return result;
    }

    /**
     * Month is 1-based; the result is 30 days for each earlier month, plus one for each earlier
     * 31-day month, minus the February shortfall. For example, month 3 gives 1 - 2 + 60 = 59 in a
     * year not divisible by 4; every year divisible by 4 is treated as leap.
     */
    public static long daysBeforeMonth(int month, int year) {
        long result = 0;
        if(month > 1) result++;
        if(month > 2) result -= ((year % 4) == 0) ? 1 : 2;
        if(month > 3) result++;
        if(month > 5) result++;
        if(month > 7) result++;
        if(month > 8) result++;
        if(month > 10) result++;
        return result + 30 * (month - 1);	
    }

    /**
     * Offset is in hours, for example 5.5 gives "GMT+0530" and -3.5 "GMT-0330".
     */
    public static String toGmtOffsetString(float timeZoneOffset) {
        // Folds offsets of 24 hours or more back into range.
        float offset = timeZoneOffset % 24;
        int hours = (int)Math.floor(Math.abs(offset));

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("GMT");
        if(offset >= 0) stringBuilder.append("+");
        else stringBuilder.append("-");
        if(hours / 10 == 0) stringBuilder.append("0");
        stringBuilder.append(Math.abs(hours));
        // Minutes come from the fraction of the hour, floored; for example, 0.5 gives 30.
        int minutes = (int)Math.floor(60 * (Math.abs(offset) - hours));
        if(minutes / 10 == 0) stringBuilder.append("0");
        stringBuilder.append(minutes);

        return stringBuilder.toString();
    }

    public static TimeFormat getTimeFormat(Context context)
    {
        String format = TimeFormat.twelveHourFormat;
        // Formats a reference time whose hour is 20 in the device's time format; if no "pm"
        // appears, the format is taken as 24-hour.
        String referenceStr = android.text.format.DateFormat.getTimeFormat(context).format(new Date(1977, 11, 5, 20, 0, 0));
        String referenceLowerCaseStr = referenceStr.toLowerCase(Locale.getDefault());
        boolean is24Hours = referenceLowerCaseStr.indexOf("pm") == -1;

        if(is24Hours)
        {
            format = "H:mm:ss";
        }
        return TimeFormat.parse(format);
    }

    @UiThread
    public static void setGmtCorrectionMinutes(int gmtCorrectionMinutes)
    {
        // Unlike setOverrideGmt, this dispatches no onChange signal.
        if(TimeUtils.gmtCorrectionMinutes == gmtCorrectionMinutes) return;
        TimeUtils.gmtCorrectionMinutes = gmtCorrectionMinutes;
    }

    public static int getGmtCorrectionMinutes() {
        if(offsetDisabled) return 0;
        return gmtCorrectionMinutes;
    }

    public static boolean isHourInRange(float h, float low, float high)
    {
        if(high < low)
        {
            // A range that crosses midnight is unrolled past 24; for example, low 22 and high 2
            // become 22 to 26, and h = 1 becomes 25, which is inside. Both bounds are exclusive.
            high = high + 24;
            if(h < low) h = h + 24;
        }
        return h > low && h < high;
    }

    public static RuntimeException pendingException = null;
}
