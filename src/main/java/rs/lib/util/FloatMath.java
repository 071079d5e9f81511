/*
 * Returns the fractional part by subtracting the value truncated toward zero.
 */
package rs.lib.util;

public class FloatMath {
	/**
	 * The part after the point, with the sign of the value: fractionPart(-1.25f) is -0.25f.
	 */
	public static float fractionPart(float value) {
		return value - (int) value;
	}
}
