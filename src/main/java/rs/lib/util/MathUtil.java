/*
 * Linear range mapping with clamping; map, mapClamped and interpolate all forward to mapRange, and
 * mapPiecewise joins two mapRange calls into a dip.
 */
package rs.lib.util;

public class MathUtil {
	/**
	 * Maps value from [from1, from2] onto [to1, to2] linearly; outside the range the result stays
	 * at the nearer end. The range may run downwards (from1 > from2).
	 */
	public static float mapRange(float value, float from1, float from2, float to1, float to2) {
		// A zero-width range would divide by zero, so it acts as a step: values below from1 give
		// to1, all others give to2.
		if (from1 == from2) return value < from1 ? to1 : to2;
		// k is the position within the source range; mapRange(5, 0, 10, 100, 200) gives k 0.5 and
		// the result 150.
		float k = (value - from1) / (from2 - from1);
		if (k < 0) k = 0;
		if (k > 1) k = 1;
		return to1 + (to2 - to1) * k;
	}

	public static float map(float value, float from1, float from2, float to1, float to2) {
		return mapRange(value, from1, from2, to1, to2);
	}

	public static float mapClamped(float value, float from1, float from2, float to1, float to2) {
		return mapRange(value, from1, from2, to1, to2);
	}

	public static float interpolate(float value, float from1, float from2, float to1, float to2) {
		return mapRange(value, from1, from2, to1, to2);
	}

	/**
	 * Falls from to2 to to1 over [from1, from2], stays at to1 up to from3 and rises back to to2 over
	 * [from3, from4]; to2 outside [from1, from4].
	 */
	public static float mapPiecewise(float value, float from1, float from2, float from3, float from4, float to1, float to2) {
		// Below from3 the first segment runs from to2 down to to1; with from 0, 10, 20, 30 and to
		// 0, 1, the value 5 gives 0.5.
		if (value < from3) return mapRange(value, from1, from2, to2, to1);
		return mapRange(value, from3, from4, to1, to2);
	}

	public static double floor(double value) {
		return Math.floor(value);
	}
}
