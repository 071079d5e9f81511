package rs.lib.time;

import android.content.Context;
import android.support.annotation.UiThread;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.lib.locale.RsLocale;
import rs.lib.util.FloatMath;

public class TimeUtils2 {
	
	public static long referenceTime = 1356998400891L;
	public static final Pattern isoDateTimePattern = Pattern.compile("(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?(Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?", Pattern.CASE_INSENSITIVE);
	public final static Pattern isoDatePattern = Pattern.compile("(\\d{4})-(\\d\\d?)-(\\d\\d?)", Pattern.CASE_INSENSITIVE);
	private static final Pattern hourMinutePattern = Pattern.compile("(-)?\\s*(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?", Pattern.CASE_INSENSITIVE);
	
	public static DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	public static boolean offsetDisabled = false;
	private static int hourOffset = 0;
	
	/**
	 * Formats fractional hours, for example 1.5 becomes "1:30" and -1.5 becomes "-1:30". Returns
	 * null for NaN.
	 */
	public static String toHourMinuteString(float time) {
		if(Float.isNaN(time)) return null;
		int hour = (int)Math.floor(time);
		
		// Negative values are truncated toward zero so the sign stays on the hour.
		if(time < 0) hour = -(int)Math.floor(-time);

		return hour + ":" + padTwoDigits(Math.abs(Math.round(FloatMath.fractionPart(time) * 60)));
	}
	
	public static String toLocalizedDuration(float time) {
		if(Float.isNaN(time)) return null;
		int hour = (int)Math.floor(time);
		
		if(time < 0) hour = -(int)Math.floor(-time);

		String result = new String();
		if(hour != 0) result += hour + " " + RsLocale.localize("id_short_hour") + " ";
		result += Math.abs(Math.round(FloatMath.fractionPart(time) * 60)) + " " + RsLocale.localize("id_short_minute");
		return result;
	}
	
	static public String formatAgoShort(float inp)
	{
		return formatAgo(inp, false);
	}
	
	/**
	 * The input is in seconds. One day or more collapses to a localized day count. Negative input
	 * gets a "+" prefix. Returns null for NaN.
	 */
	static public String formatAgo(float inp, boolean withSeconds)
	{
		if(Float.isNaN(inp)) return null;
		
		boolean negative = false;
		float value = inp;
		if(value < 0) {
			value = -value;
			negative = true;
		}
		
		int minutes = (int)Math.floor(value / 60);
		int hours = (int)Math.floor(minutes / 60);
		
		int days = (int)Math.floor(hours / 24);
		
		if(days > 0) {
			if(days == 1) return "1 " + RsLocale.localize("day ago");
			return days + " " + RsLocale.localize("days ago");
		}
		
		String result = "";
		if(negative) result += "+";
		// Zero input drops the sign prefix.
		if(value == 0) result = "";
		if(hours != 0) result += hours + " " + RsLocale.localize("id_short_hour") + " ";
		
		int remainingMinutes = minutes % 60;
		String tmpStr = remainingMinutes + "";
		// Minutes are padded only when an hour part precedes them, for example "1 h 05 min".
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
			return yearStr + dayStr + "日 " + monthStr;
		}
		return monthStr + " " + yearStr + " " + dayStr;
	}
	
	/**
	 * Pads only single-character strings, so -5 stays "-5" and 123 stays "123".
	 */
	public static String padTwoDigits(int value) {
		String str = Integer.toString(value);
		
		if(str.length() == 1) {
			str = "0" + str;
		}
		
		return str;
	}
	
	/**
	 * Accepts an optional leading minus and returns fractional hours, for example "-1:30" gives
	 * -1.5. Seconds are matched but ignored. Returns NaN for null or unmatched input.
	 */
	public static float parseHourMinute(String source) {
		if(source == null) return Float.NaN;
		Matcher matcher = hourMinutePattern.matcher(source);
		if(!matcher.matches()) {
			return Float.NaN;
		}
		int hours = Integer.parseInt(matcher.group(2));
		int minutes = Integer.parseInt(matcher.group(3));
		
		float result = hours + minutes / 60f;
		if(matcher.group(1) != null && matcher.group(1).length() != 0) result = -result;
		return result;
	}
	
	/**
	 * The month is 1-based. Starting from 30 days per month, the steps correct each month's
	 * length; February is 29 days in years divisible by 4. For example, month 3 in a non-leap year
	 * gives 1 - 2 + 60 = 59.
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
		float offset = timeZoneOffset % 24;
		int hours = (int)Math.floor(Math.abs(offset));
		
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("GMT");
		if(offset >= 0) stringBuilder.append("+");
		else stringBuilder.append("-");
		if(hours / 10 == 0) stringBuilder.append("0");
		stringBuilder.append(Math.abs(hours));
		int minutes = (int)Math.floor(60 * (Math.abs(offset) - hours));
		if(minutes / 10 == 0) stringBuilder.append("0");
		stringBuilder.append(minutes);
		
		return stringBuilder.toString();
	}
	
	public static TimeFormat getTimeFormat(Context context)
	{
		String format = TimeFormat.twelveHourFormat;
		// A fixed 8 PM reference time is formatted; if the result contains no "pm", the device
		// uses 24-hour time.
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
	public static void setHourOffset(int hourOffset)
	{
		if(TimeUtils2.hourOffset == hourOffset) return;
		TimeUtils2.hourOffset = hourOffset;
	}
	
	public static int getHourOffset() {
		if(offsetDisabled) return 0;
		return hourOffset;
	}
	
	/**
	 * When high < low the range wraps past midnight, for example 22 to 2; both ends are exclusive.
	 */
	public static boolean isHourInRange(float h, float low, float high)
	{
		if(high < low)
		{
			high = high + 24;
			if(h < low) h = h + 24;
		}
		return h > low && h < high;
	}

	public static RuntimeException pendingException = null;
}
