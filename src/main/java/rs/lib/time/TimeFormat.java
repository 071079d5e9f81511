/*
 * Formats millisecond times as clock text, taking hours, minutes and seconds from the time modulo
 * one day and rendering them with the hourPattern, minutePattern, secondPattern and separator
 * fields. parse builds a format by scanning a pattern such as "HH:mm:ss" character by character.
 * An uppercase H hour pattern selects 24-hour output, and a lowercase h selects 12-hour hours with
 * an am suffix. The atEdge flag replaces the computed fields with fixed values.
 */
package rs.lib.time;

import rs.lib.Logger;

public class TimeFormat {
	public static String twelveHourFormat = "h:mm:ss";
	public static String twentyFourHourFormat = "H:mm:ss";

	public String hourPattern = "HH";
	public String minutePattern = "mm";
	public String secondPattern = "ss";
	public String separator = ":";
	
	public TimeFormat()
	{
	}
	
	public String formatTime(long time)
	{
		String result = formatHourField(time, false);
		if(is24Hour())
		{
			// In 24-hour mode the fixed text ":00" follows the hour, whatever the minutes are.
			result += ":00";
		}
		else
		{
			String ampmStr = formatAmPm(time, false);
			if(!"".equals(ampmStr)) result += " ";
			result += ampmStr;
		}
		return result;
	}
	
	public String formatTime(long time, boolean includeSeconds, boolean includeAmPm)
	{
		return formatClock(time, includeSeconds, includeAmPm);
	}

	public String formatHour(long l)
	{
		return formatHourField(l, false);
	}

	public String formatHourField(long l, boolean atEdge)
	{
		String result = "";
		// Integer division drops the partial hour: 45,000,000 ms / 3,600,000 = 12, and % 24 keeps
		// 0..23.
		int hours = (int)(l / (1000 * 60 * 60)) % 24;
		if(is24Hour())
		{
			if(atEdge) hours = 23;
			String hoursStr = hours + "";
			// Padding through padTwoDigits happens only when the pattern is exactly "HH"; "H"
			// leaves the number as is.
			if("HH".equals(hourPattern)) hoursStr = TimeUtils.padTwoDigits(hours);
			result += hoursStr;
		}
		else
		{
			if(atEdge) hours = 12;
			hours = hours % 12;
			// Maps 0 and 12 to 12 and 13 to 1, giving 1..12.
			if(hours == 0) hours = 12;
			String hoursStr = hours + "";
			if("hh".equals(hourPattern)) hoursStr = TimeUtils.padTwoDigits(hours);
			result += hoursStr;
		}
		return result;
	}
	
	private String formatMinuteField(long l, boolean atEdge)
	{
		String result = "";
		int minutes = (int)(l / (1000 * 60)) % 60;
		if(atEdge) minutes = 58;
		String minutesStr = minutes + "";
		if("mm".equals(minutePattern)) minutesStr = TimeUtils.padTwoDigits(minutes);
		result += minutesStr;
		return result;
	}
	
	public String formatClock(long time, boolean includeSeconds, boolean includeAmPm)
	{
		return formatClockFull(time, includeSeconds, includeAmPm, false);
	}
	
	public String formatClockFull(long time, boolean includeSeconds, boolean includeAmPm, boolean atEdge)
	{
		String result = "";

		result += formatHourField(time, atEdge);
		result += separator;

		// Any minute pattern other than "m" or "mm" makes the whole result null, so callers must
		// handle null.
		if(minutePattern.equals("m") || minutePattern.equals("mm"))
		{
			result += formatMinuteField(time, atEdge);
		}
		else
			return null;

		// Seconds appear only when requested and the second pattern is "s" or "ss".
		if(includeSeconds && ("s".equals(secondPattern) || "ss".equals(secondPattern)))
		{
			result += separator;
			int seconds =  (int)(time / 1000) % 60;
			if(atEdge) seconds = 58;
			String secondsStr = seconds + "";
			if("ss".equals(secondPattern)) secondsStr = TimeUtils.padTwoDigits(seconds);
			result += secondsStr;
			
		}
		if(includeAmPm)
		{
			String ampmStr = formatAmPm(time, atEdge);
			if(ampmStr != null) result += " " + ampmStr;
		}
		return result;
	}
	
	public String formatAmPmOnly(long l)
	{
		return formatAmPm(l, false);
	}
	
	public String formatAmPm(long l, boolean atEdge)
	{
		String result = "";
		if(!is24Hour())
		{
			int hours =  (int)(l / (1000 * 60 * 60) % 24);

			// Hours 0..11 give "am"; later hours give an empty suffix.
			result = (hours < 12) ? "am" : "";
			if(atEdge) result = "am";
		}
		return result;
	}
	
	/**
	 * Returns null when the pattern has no h within its first six characters or lacks the expected
	 * m or s letters.
	 */
	public static TimeFormat parse(String source)
	{
		TimeFormat result = null;
		if(result == null) result = parseFast(source);
		return result;
	}
	private static TimeFormat parseFast(String source)
	{
		//HH:mm:ss
		//hh:mm:ss a
		TimeFormat result = new TimeFormat();
		
		// A null source is logged and yields the default format: "HH", "mm", "ss", ":".
		if(source == null) {
			Logger.logSevere("TimeFormat.parseFast(), string missing");
			return result;
		}
		
		int i = 0;
		char ch = source.charAt(i);
		
		i++;
		
		// Checks source indices 0..5 for the first h or H. The string must be long enough for
		// every read below, or charAt throws.
		while(i <= 5 && Character.toLowerCase(ch) != 'h') {
			ch = source.charAt(i);
			i++;
		}
		if(Character.toLowerCase(ch) != 'h') return null;

		// Trace for "HH:mm:ss": hour "HH", separator ':', minute "mm", and then i reaches 8, so
		// seconds become "ss".
		String patternHour = Character.toString(ch);

		ch = source.charAt(i);
		i++;

		if(Character.toLowerCase(ch) == 'h') {
			patternHour += ch;
			ch = source.charAt(i);
			i++;
		}
		
		result.hourPattern = patternHour;
		// Whatever character follows the hour letters becomes the separator.
		result.separator = Character.toString(ch);
		
		ch = source.charAt(i);
		i++;
		
		if(Character.toLowerCase(ch) != 'm') return null;
		String patternMinute = Character.toString(ch);
		ch = source.charAt(i);
		i++;

		if(Character.toLowerCase(ch) == 'm') patternMinute += ch;
		result.minutePattern = patternMinute;
		
		//no more fields
		if(i == source.length()) return result;
		
		ch = source.charAt(i);
		i++;

		// A character that is not the separator ends parsing, e.g. the space before "a" in "hh:mm
		// a".
		if(!Character.toString(ch).equals(result.separator)) return result;
		
		ch = source.charAt(i);
		i++;

		if(Character.toLowerCase(ch) != 's') return null;
		String patternSeconds = Character.toString(ch);

		ch = source.charAt(i);
		i++;
		
		if(Character.toLowerCase(ch) == 's') patternSeconds += ch;
		result.secondPattern = patternSeconds;
		
		return result;
	}
	
	public boolean is24Hour() {
		return "H".equals(hourPattern) || "HH".equals(hourPattern);
	}
}
