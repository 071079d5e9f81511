/*
 * Scales v squared by k while keeping v's sign: v=-3 and k=2 give -18.
 */
package rs.lib.armature.stick;

public class DragMath {

	public static float signedSquare (float v, float k) {
		return k * v * Math.abs(v);
	}
}
