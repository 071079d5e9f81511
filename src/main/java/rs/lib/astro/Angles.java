/*
 * Converts an angle in degrees to radians, so 180 gives π.
 */
package rs.lib.astro;

public class Angles {
	public static double toRadians(double degree) {
		return degree*Math.PI/180;
	}
}
