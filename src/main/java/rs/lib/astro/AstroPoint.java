/*
 * A mutable result that SunMoonStateComputer fills in place; toString lists both angles.
 */
package rs.lib.astro;

/**
 * Where a body is in the sky: elevation above the horizon and azimuth from north, clockwise, in degrees.
 */
public class AstroPoint {
	public double elevation;
	public double azimuth;

	public String toString() {
		return "elevation=" + elevation + ", azimuth=" + azimuth;
	}
}
