/*
 * Immutable coordinates. The astro computations read them through the getters and convert them to
 * radians themselves.
 */
package rs.lib.astro;

/**
 * A place on the earth, latitude and longitude in degrees (north and east positive).
 */
public class EarthPosition {
	private final double myLatitude;
	private final double myLongitude;

	public EarthPosition(double latitude, double longitude) {
		myLatitude = latitude;
		myLongitude = longitude;
	}

	public double getLatitude() {
		return myLatitude;
	}

	public double getLongitude() {
		return myLongitude;
	}
}
