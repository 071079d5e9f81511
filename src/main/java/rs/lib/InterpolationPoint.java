/*
 * One sample for Interpolator2: the value reached at position x.
 */
package rs.lib;

public class InterpolationPoint {
	public InterpolationPoint(float x, Object value) {
		this.x = x;
		this.value = value;
	}
	
	public float x;
	public Object value;
}
