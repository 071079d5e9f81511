/*
 * Tests arc membership by measuring angles from start after normalizing them into [0, 2π).
 */
package rs.lib.util;

public class AngleUtil {
	private static final double TWO_PI = Math.PI * 2;

	/**
	 * Whether angle lies on the arc that runs from start to end (radians), increasing, or
	 * decreasing when counterClockwise.
	 */
	public static boolean isBetween(float start, float end, float angle, boolean counterClockwise) {
		// Example: with start 0, end π/2 and clockwise order, π/4 gives π/4 ≤ π/2, true, while
		// 3π/2 gives false.
		if (counterClockwise) return norm(start - angle) <= norm(start - end);
		return norm(angle - start) <= norm(end - start);
	}

	private static double norm(double a) {
		// Java's % keeps the sign of a, hence 2π is added to negatives.
		a = a % TWO_PI;
		return a < 0 ? a + TWO_PI : a;
	}
}
