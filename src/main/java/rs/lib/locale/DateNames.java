/*
 * Builds localized day and month names on first request and caches them in static lists. Each name
 * comes from English source names passed through RsLocale.localize. Short and two-letter forms are
 * derived from the long lists, so each getter first calls the getter for the list it depends on.
 * RsLocale's locale and system locale must be set before any getter runs, or localize throws.
 * reset drops every cache, so the next call localizes again. All getters and reset are
 * synchronized on the class.
 */
package rs.lib.locale;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Logger;

public class DateNames {

	static private String[] englishDayNames       = new String[] { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
	static private String[] englishMonthNames     = new String[] { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
	static private String[] englishTwoLetterDayNames = new String[] { "Su", "Mo", "Tu", "We", "Th", "Fr", "Sa" };

	/**
	 * The public list fields stay null until their getter has run once.
	 */
	static public List<String> dayNames;
	static private List<String> monthNames;
	static public List<String> shortDayNames;
	static private List<String> shortMonthNames;
	static public List<String> twoLetterDayNames;
	
	static private String sampleShortMonth = "May";
	static private String sampleLongMonth = "December";
	static public String sampleShortDay = "Wed";
	static public String sampleLongDay = "Wednesday";

	static public synchronized List<String> getMonthNames () {
		if (monthNames == null) {
			monthNames = new ArrayList<String>();
			int len = englishMonthNames.length;
			for (int i = 0; i < len; i++) {
				String s = englishMonthNames[i];
				s = RsLocale.localize(s);
				monthNames.add(s);
			}
		}
		return monthNames;
	}
	
	/**
	 * Cuts each localized month to at most three characters. For example, "September" becomes
	 * "Sep" and "May" stays "May".
	 */
	static public synchronized List<String> getShortMonthNames () {
		List<String> monthNames = getMonthNames();
		if (shortMonthNames == null) {
			shortMonthNames = new ArrayList<String>();
			for (String s : monthNames) {
				if (s.length() > 3)	{
					s = s.substring(0, 3);
				}
				shortMonthNames.add(s);
			}
			if (shortMonthNames.size() == 0)
			{
				// Reached only if the month list came back empty.
				throw(new RuntimeException("ourShortMonthNames.size() is 0, ourLongMonthNames.size()=" + monthNames.size() + ", locale=" + RsLocale.getLocale()));
			}
		}
		return shortMonthNames;
	}
	
	static public synchronized List<String> getDayNames () {
		if (dayNames == null) {
			dayNames = new ArrayList<String>();
			int len = englishDayNames.length;
			for (int i = 0; i < len; i++) {
				String s = englishDayNames[i];
				s = RsLocale.localize(s);
				dayNames.add(s);
			}
		}
		return dayNames;
	}

	/**
	 * Calling getDayNames first ensures the dayNames field is filled before the loop reads it. For
	 * example, "Wednesday" becomes "Wed". Each day name must be at least three characters long.
	 */
	static public synchronized List<String> getShortDayNames () {
		getDayNames();
		if (shortDayNames == null) {
			shortDayNames = new ArrayList<String>();
			for (String day : dayNames) {
				day = day.substring(0, 3);
				shortDayNames.add(day);
			}
		}
		return shortDayNames;
	}

	static public synchronized List<String> getTwoLetterDayNames () {
		
		// In test mode this fails fast when RsLocale.setLocale has not been called.
		if (Logger.testMode && !RsLocale.isLocaleSet())	throw new RuntimeException("RsLocale is not set");
		getShortDayNames();
		if (twoLetterDayNames == null) {
			
			twoLetterDayNames = new ArrayList<String>();
			int len = englishTwoLetterDayNames.length;
			for (int i = 0; i < len; i++) {
				String s = englishTwoLetterDayNames[i];
				s = RsLocale.localize(s);
				twoLetterDayNames.add(s);
			}
			
			// Any null entry is filled with the first two characters of the matching short day
			// name.
			for (int i = 0; i < shortDayNames.size(); i++) {
				String shortDay = shortDayNames.get(i);
				if (twoLetterDayNames.get(i) == null) {
					String s = shortDay.substring(0, 2);
					twoLetterDayNames.set(i, s);
				}
			}
			
		}
		return twoLetterDayNames;
	}
	
	/**
	 * Clears all five caches so they are rebuilt with the current translations.
	 */
	static synchronized public void reset () {
		shortDayNames = null;
		shortMonthNames = null;
		dayNames = null;
		monthNames = null;
		twoLetterDayNames = null;
	}
	
}
