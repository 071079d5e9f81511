/*
 * Linearly blends Integer values, truncating the result; t 0.5 between 1 and 4 gives 2.
 */
package rs.lib;

public class IntInterpolator extends Interpolator2 {

	public IntInterpolator(InterpolationPoint[] points) {
		super(points);
	}

	@Override protected Object doInterpolate(float t, Object a, Object b) {
		int a1 = (Integer)a;
		int b1 = (Integer)b;
		
		return (int) (a1 + t*(b1-a1));
	}
	
}
