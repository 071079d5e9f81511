/*
 * setTime stores the GMT time in a JulianDate. Each compute call reads the day count from it and
 * turns it into right ascension and declination for the sun and moon, then into elevation and
 * azimuth for the place. computeState also corrects the moon's elevation for parallax and derives
 * the lit fraction and edge angle from the sun–moon separation. The mySun and myMoon scratch
 * arrays are shared between calls, so one instance must not be used by two threads at once.
 */
package rs.lib.astro;

/**
 * Sun and moon positions and the moon phase for a time (setTime, GMT ms) and a place, with the usual
 * low-precision formulas (about a minute of arc for the sun, a fraction of a degree for the moon).
 */
public class SunMoonStateComputer {
	private static final double RAD = Math.PI / 180;
	/** Obliquity of the ecliptic. */
	private static final double E = 23.4397 * RAD;

	private final JulianDate myJulianDate = new JulianDate(0);
	private final double[] mySun = new double[2];
	private final double[] myMoon = new double[3];

	public void setTime(long gmt) {
		myJulianDate.update(gmt);
	}

	public AstroPoint getSunPosition(EarthPosition position) {
		// Returns a new point on each call, unlike computeState, which fills the caller's object.
		double d = myJulianDate.computeJulianDate();
		sunCoordinates(d, mySun);
		AstroPoint p = new AstroPoint();
		horizontal(d, position, mySun[0], mySun[1], p);
		return p;
	}

	public void computeState(EarthPosition position, SunMoonState out) {
		double d = myJulianDate.computeJulianDate();
		sunCoordinates(d, mySun);
		horizontal(d, position, mySun[0], mySun[1], out.sunPoint);
		moonCoordinates(d, myMoon);
		horizontal(d, position, myMoon[0], myMoon[1], out.moonPoint);
		// parallax: seen from the surface the moon stands lower than from the centre of the earth
		double h = out.moonPoint.elevation * RAD;
		// Subtracts asin(6378.14 / distance * cos(elevation)) degrees, where the distance is
		// myMoon[2] in km. The correction is greatest at the horizon and zero at the zenith.
		out.moonPoint.elevation -= Math.asin(6378.14 / myMoon[2] * Math.cos(h)) / RAD;

		double sunDistance = 149598000;
		double sra = mySun[0], sdec = mySun[1], mra = myMoon[0], mdec = myMoon[1];
		// Angular separation of the sun and moon on the sky, by the spherical law of cosines.
		double phi = Math.acos(Math.sin(sdec) * Math.sin(mdec) + Math.cos(sdec) * Math.cos(mdec) * Math.cos(sra - mra));
		// Phase angle, using the sun and moon distances in km. A separation of 0 gives a phase
		// angle of pi (new moon), and a separation of pi gives 0 (full moon).
		double inc = Math.atan2(sunDistance * Math.sin(phi), myMoon[2] - sunDistance * Math.cos(phi));
		// A phase angle of 0 gives 1, and pi gives 0.
		out.moonPhase = (1 + Math.cos(inc)) / 2;
		// Position angle, converted to degrees in (-180, 180].
		out.angle = Math.atan2(Math.cos(sdec) * Math.sin(sra - mra),
				Math.sin(sdec) * Math.cos(mdec) - Math.cos(sdec) * Math.sin(mdec) * Math.cos(sra - mra)) / RAD;
	}

	/**
	 * Right ascension and declination (radians) of the sun; mjd is the modified julian date.
	 */
	static void sunCoordinates(double mjd, double[] out) {
		// d counts days from the formulas' epoch; g and q each grow by about 0.9856 degrees a day.
		double d = mjd - 51544.5;
		double g = (357.529 + 0.98560028 * d) * RAD;
		double q = 280.459 + 0.98564736 * d;
		// Ecliptic longitude: q plus two periodic terms in g.
		double l = (q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g)) * RAD;
		// atan2 keeps the right ascension in the quadrant of l, within (-pi, pi].
		out[0] = Math.atan2(Math.cos(E) * Math.sin(l), Math.cos(l));
		out[1] = Math.asin(Math.sin(E) * Math.sin(l));
	}

	/**
	 * Right ascension, declination (radians) and distance (km) of the moon.
	 */
	static void moonCoordinates(double mjd, double[] out) {
		double d = mjd - 51544.5;
		double l0 = (218.316 + 13.176396 * d) * RAD;
		double m = (134.963 + 13.064993 * d) * RAD;
		double f = (93.272 + 13.229350 * d) * RAD;
		double l = l0 + 6.289 * RAD * Math.sin(m);
		double b = 5.128 * RAD * Math.sin(f);
		out[0] = Math.atan2(Math.sin(l) * Math.cos(E) - Math.tan(b) * Math.sin(E), Math.cos(l));
		out[1] = Math.asin(Math.sin(b) * Math.cos(E) + Math.cos(b) * Math.sin(E) * Math.sin(l));
		// The distance varies with m between 364096 and 405906 km.
		out[2] = 385001 - 20905 * Math.cos(m);
	}

	/**
	 * Elevation and azimuth (degrees) of a body at ra/dec seen from the place.
	 */
	static void horizontal(double mjd, EarthPosition position, double ra, double dec, AstroPoint out) {
		double lat = position.getLatitude() * RAD;
		// Hour angle in radians. JulianDate.siderealAngle must return radians, since it is added
		// to radian values.
		double h = JulianDate.siderealAngle(mjd) + position.getLongitude() * RAD - ra;
		out.elevation = Math.asin(Math.sin(lat) * Math.sin(dec) + Math.cos(lat) * Math.cos(dec) * Math.cos(h)) / RAD;
		// atan2 measures from the south. Adding 180 makes it north-based, and % 360 maps 360 to 0,
		// leaving [0, 360).
		double az = Math.atan2(Math.sin(h), Math.cos(h) * Math.sin(lat) - Math.tan(dec) * Math.cos(lat)) / RAD + 180;
		out.azimuth = az % 360;
	}
}
