/*
 * Linearly blends Float values for Interpolator2; t 0.5 between 2 and 4 gives 3.
 */
package rs.lib;

public class FloatInterpolator extends Interpolator2 {

	public FloatInterpolator(InterpolationPoint[] input) {
		super(input);
	}

	@Override protected Object doInterpolate(float t, Object a, Object b) {
		float a1 = (Float)a;
		float b1 = (Float)b;
		return a1 + (b1-a1)*t;
	}
	
}
