/*
 * Builds localized sunrise, sunset and day-length labels from the host's MomentDay. A time of 0
 * counts as missing and is shown as the localized word "Absent" in lower case.
 */
package yo.lib.model.location.moment;

import java.util.Locale;

import rs.lib.App;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeUtils;

public class MomentModelUtil {

	public static String formatSunrise (MomentModel mm) {
		String valueS = "";
		long value = mm.day.getSunRiseSetTime().getSunrise();
		// A value of 0 is treated as no sunrise for this day.
		if (value != 0) {
			boolean isAbrrTimeZoneName = true;
			valueS = App.getInstance().getTimeFormat().formatTime(value, false, isAbrrTimeZoneName);
		}
		else {
			valueS = RsLocale.localize("Absent").toLowerCase(Locale.getDefault());
		}		
		return RsLocale.localize("Sunrise") + " " + valueS;
	}

	public static String formatSunset (MomentModel mm) {
		String valueS = "";
		long value = mm.day.getSunRiseSetTime().getSunset();
		if (value != 0) {
			boolean isAbrrTimeZoneName = true;
			valueS = App.getInstance().getTimeFormat().formatTime(value, false, isAbrrTimeZoneName);
		}
		else {
			valueS = RsLocale.localize("Absent").toLowerCase(Locale.getDefault());
		}		
		return RsLocale.localize("Sunset") + " " + valueS;
	}

	public static String formatDayLength (MomentModel mm) {
		
		String labelS = RsLocale.localize("Day Length");
		String lengthS = "";
		
		long sunrise = mm.day.getSunRiseSetTime().getSunrise();
		long sunset = mm.day.getSunRiseSetTime().getSunset();
		if (sunrise != 0 && sunset != 0) {
			// Only hours and minutes count, so seconds are dropped.
			float min0 = TimeUtils.getHour(sunrise) * 60 + TimeUtils.getMinute(sunrise);
			// Adding a full day and taking the remainder keeps the length positive when sunset
			// falls after midnight. Sunrise 22:00 is 1320 and sunset 02:00 is 120+1440=1560,
			// giving 240 minutes. Sunrise 06:30 (390) and sunset 20:15 (1215+1440=2655) give 825
			// minutes.
			float min1 = TimeUtils.getHour(sunset) * 60 + TimeUtils.getMinute(sunset) + 24 * 60;
			float dayLength = (min1 - min0) % (24 * 60);
			// Converted to hours, so 825 minutes becomes 13.75.
			lengthS = TimeUtils.toLocalizedDuration(dayLength / 60f);
		}
		else {
			lengthS = RsLocale.localize("Absent").toLowerCase(Locale.getDefault());
		}
		
		return labelS + " " + lengthS;
	}
}
