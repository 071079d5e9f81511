/*
 * The constructor finds the GMT time of the solar noon nearest the local noon and corrects it by
 * the equation of time. From that noon it estimates rise and set using the hour angle at which the
 * sun reaches h0. Each estimate is refined once with the declination at that time, then shifted by
 * the zone into the local day and stored. The getters only read the stored values.
 */
package rs.lib.astro;

/**
 * Sunrise and sunset (or, for the type "civilianTwilight", the start and end of civil twilight) of one
 * local day at a place. Times are milliseconds since the local midnight of that day; 0 means the sun
 * does not cross that height on that day (polar day or polar night).
 */
public class SunRiseSetTime {
	private static final double RAD = Math.PI / 180;
	private static final long HOUR = 60 * 60 * 1000L;
	private static final long DAY = 24 * HOUR;

	private long mySunrise;
	private long mySunset;

	/**
	 * @param localDate a local time (ms) inside the day
	 * @param timeZone hours east of GMT
	 * @param type "sun" for sunrise and sunset, "civilianTwilight" for the sun 6 degrees below the horizon
	 */
	public SunRiseSetTime(EarthPosition position, long localDate, float timeZone, String type) {
		// Any type other than "civilianTwilight" is treated as "sun".
		double h0 = "civilianTwilight".equals(type) ? -6 : -0.833;
		// Floor division keeps days before 1970 correct: e.g. -1 ms gives -DAY, not 0.
		long localDayStart = (long) Math.floor(localDate / (double) DAY) * DAY;
		long zone = (long) (timeZone * HOUR);
		// E.g. timeZone 3 puts local noon at 09:00 GMT of that day.
		long localNoonGmt = localDayStart + DAY / 2 - zone;
		double lon = position.getLongitude();
		// solar noon nearest to the local noon
		long noon = (long) Math.floor(localNoonGmt / (double) DAY) * DAY + (long) ((12 - lon / 15) * HOUR);
		// Moves the estimate by a day when it falls more than half a day from local noon.
		if (noon - localNoonGmt > DAY / 2) noon -= DAY;
		else if (localNoonGmt - noon > DAY / 2) noon += DAY;
		// A positive equation of time means the true sun is ahead, so the solar noon comes
		// earlier.
		noon -= (long) (equationOfTime(noon) * 60000);
		long rise = crossing(position, noon, noon, h0, -1);
		long set = crossing(position, noon, noon, h0, 1);
		// one more step with the sun as it is at the first estimate
		if (rise != 0) rise = crossing(position, noon, rise, h0, -1);
		if (set != 0) set = crossing(position, noon, set, h0, 1);
		// Local time of day: the GMT time plus the zone, less the local midnight.
		mySunrise = rise == 0 ? 0 : toTimeOfDay(rise + zone - localDayStart);
		mySunset = set == 0 ? 0 : toTimeOfDay(set + zone - localDayStart);
	}

	private static long toTimeOfDay(long t) {
		// Folds any day offset into [0, DAY), e.g. -1 h becomes 23 h.
		t %= DAY;
		if (t < 0) t += DAY;
		// 0 stands for no time
		return t == 0 ? 1 : t;
	}

	private static double mjd(long gmt) {
		// Days since 1970 plus 40587, the day count that sunCoordinates takes.
		return gmt / (double) DAY + 40587;
	}

	/**
	 * Minutes the true sun is ahead of the mean sun.
	 */
	private static double equationOfTime(long gmt) {
		double d = mjd(gmt) - 51544.5;
		double q = 280.459 + 0.98564736 * d;
		double[] sun = new double[2];
		SunMoonStateComputer.sunCoordinates(mjd(gmt), sun);
		// Difference between mean longitude and right ascension in degrees, brought into [-180,
		// 180].
		double diff = (q - sun[0] / RAD) % 360;
		if (diff > 180) diff -= 360;
		else if (diff < -180) diff += 360;
		// Four minutes of time per degree, e.g. 2.5 degrees gives 10 minutes.
		return 4 * diff;
	}

	/**
	 * GMT time when the sun, at its declination at time t, crosses height h0 before (side -1) or after
	 * (side 1) the solar noon; 0 when it doesn't.
	 */
	private static long crossing(EarthPosition position, long noon, long t, double h0, int side) {
		double[] sun = new double[2];
		SunMoonStateComputer.sunCoordinates(mjd(t), sun);
		double lat = position.getLatitude() * RAD;
		double dec = sun[1];
		// Cosine of the hour angle at which the sun's height equals h0.
		double cosH = (Math.sin(h0 * RAD) - Math.sin(lat) * Math.sin(dec)) / (Math.cos(lat) * Math.cos(dec));
		// Outside ±1 the sun stays above or below h0 all day, so there is no crossing.
		if (cosH > 1 || cosH < -1) return 0;
		double hourAngle = Math.acos(cosH) / RAD;
		// The hour angle in degrees becomes hours at 15 per hour, e.g. 90 puts the crossing 6 h
		// from noon. t only sets the declination; the offset is always taken from noon.
		return noon + side * (long) (hourAngle / 15 * HOUR);
	}

	public long getSunrise() {
		return mySunrise;
	}

	public long getSunset() {
		return mySunset;
	}

	public double getSunriseHour() {
		// NaN when there is no crossing, otherwise hours after local midnight, e.g. 23400000 ms
		// gives 6.5.
		return mySunrise == 0 ? Double.NaN : mySunrise / (double) HOUR;
	}

	public double getSunsetHour() {
		return mySunset == 0 ? Double.NaN : mySunset / (double) HOUR;
	}
}
