/*
 * Breaks a millisecond timestamp into calendar and clock fields and turns them into a fractional
 * day count. update refreshes the fields at most once per minute and clears the cached count.
 * computeJulianDate then computes that count once and caches it. siderealAngle takes such a count
 * and returns an angle in radians.
 */
package rs.lib.astro;

import rs.lib.time.TimeUtils;
import rs.lib.util.MathUtil;

public class JulianDate {
	/**
	 * NaN means not yet computed; update and invalidateJulianDate reset it to NaN.
	 */
	private double cachedJulianDate;
	public int dayNumber;
	public int minuteNumber;
	public double year = 0;
	public double month = 0;
	public double dayOfMonth = 0;
	public double hour = 0;
	public double minute = 0;
	public double second = 0;
	
	public JulianDate(long time) {
		// A zero time skips update, so every field keeps its default value.
		if (time == 0) return;
		update(time);
	}
	
	public void update(long time) {
		int intMinute = (int)(time/60000L);
		// minuteNumber is whole minutes since time 0, so timestamps within the same minute return
		// here and leave every field and the cached value untouched.
		if (minuteNumber == intMinute) return;
		minuteNumber = intMinute;
		// Year, month and day are looked up again only when the whole-day index changes.
		int intDay = (int)(time/(1000*60*60*24L));
		if (dayNumber != intDay) {
			dayNumber = intDay;
			year = TimeUtils.getYear(time);
			month = TimeUtils.getMonth(time)+1;
			dayOfMonth = TimeUtils.getDayOfMonth(time);
		}
		// Time of day in milliseconds; hour is whole hours because the division is on a long, and
		// seconds are always dropped.
		time = time % (1000*60*60*24L);
		hour = time/(1000*60*60);
		minute = (int)((long)(time-hour*(1000*60*60))/(1000*60));
		second = 0;
		cachedJulianDate = Double.NaN;
	}
	
	public double computeJulianDate() {
		if (!Double.isNaN(cachedJulianDate)) return cachedJulianDate;
		double n = year;
		double b = 0;
		double m = month;
		// January and February count as months 13 and 14 of the previous year. For example,
		// 2000-01-01 12:00 gives n 1999, m 13, b 4-19+499=484 and floor(428.4014)=428, so
		// 729635-679004+484+428+1+0.5=51544.5.
		if (m<=2) {
			m += 12;
			n--;
		}
		b = MathUtil.floor(n/400) - MathUtil.floor(n/100) + MathUtil.floor(n/4);
		return cachedJulianDate = n*365 - 679004 + b + MathUtil.floor(306001*(m+1)/10000) + dayOfMonth + (hour + minute/60)/24;
	}
	
	// calculate sidereal angle;
	// jd, julian date, measured in days
	public static double siderealAngle(double jd) {
		double jd0 = Math.floor(jd);        // start of the day
		double t = (jd - 51544.5)/36525;    // number of Julian centuries
		double T0 = (jd0 - 51544.5)/36525;  // number of Julian centuries at the start of the day
		double UT = (jd - jd0)*86400;       // Universal Time, measured in seconds
		double GMST = T0*8640184.812866 + 24110.54841 + UT*1.0027379093 + (0.093104 - 0.0000062*t)*t*t;
		// 2*PI/86400, radians per second
		return 7.27220521664304e-05*modulo(GMST, 86400);
	}
	
	
	// like fmod(), modulo() works properly with negative coordinates
	private static double modulo(double n, double factor) {
		// For example, n -10 with factor 86400 floors r to -1 and returns 86390.
		double r = n/factor;
		return factor * ( r - MathUtil.floor(r));
	}

	public void invalidateJulianDate() {
		cachedJulianDate = Double.NaN;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(year);
		sb.append("-");
		sb.append(month);
		sb.append("-");
		sb.append(dayOfMonth);
		sb.append(" ");
		sb.append(hour);
		sb.append(" ");
		// The minute is zero-padded; every field is a double, so each prints with a decimal part.
		if (minute<10) sb.append("0");
		sb.append(minute);
		return sb.toString();
	}
}
