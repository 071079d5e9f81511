/*
 * Supplies the blend step that Interpolator2 applies between two neighbouring point values when
 * those values are gradients. doInterpolate builds a fresh list on every call and blends color,
 * position and alpha of each matched pair of stops with the same weight t. getCopy adds a deep
 * copy for callers that will modify the result.
 */
package rs.lib.color.gradient;

import java.util.ArrayList;

import rs.lib.InterpolationPoint;
import rs.lib.Interpolator2;
import rs.lib.color.ColorUtil;

/**
 * Gradient by a key: each point holds an ArrayList of GradientStop, and the gradients of the two nearest
 * points are blended stop by stop. When their stop counts differ, the shorter one repeats its last stop.
 */
public class GradientInterpolator extends Interpolator2 {

	public GradientInterpolator(InterpolationPoint[] points) {
		super(points);
	}

	/**
	 * A new gradient the caller may change; get() can return a gradient of the input itself.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<GradientStop> getCopy(float x) {
		// The cast relies on every point value being an ArrayList of GradientStop. Each stop is
		// then copied field by field, so edits to the copy never reach the stored gradients.
		ArrayList<GradientStop> g = (ArrayList<GradientStop>) get(x);
		ArrayList<GradientStop> copy = new ArrayList<GradientStop>(g.size());
		for (GradientStop s : g) {
			copy.add(new GradientStop(s.color, s.position, s.alpha));
		}
		return copy;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object doInterpolate(float t, Object a, Object b) {
		ArrayList<GradientStop> ga = (ArrayList<GradientStop>) a;
		ArrayList<GradientStop> gb = (ArrayList<GradientStop>) b;
		int na = ga.size();
		int nb = gb.size();
		int n = Math.max(na, nb);
		ArrayList<GradientStop> result = new ArrayList<GradientStop>(n);
		for (int i = 0; i < n; i++) {
			// Clamping the index to the last element pads the shorter gradient. For example, with
			// 3 and 5 stops, indices 3 and 4 of the longer gradient both pair with index 2 of the
			// shorter one.
			GradientStop sa = ga.get(Math.min(i, na - 1));
			GradientStop sb = gb.get(Math.min(i, nb - 1));
			result.add(new GradientStop(ColorUtil.mix(sa.color, sb.color, t),
					sa.position + (sb.position - sa.position) * t,
					sa.alpha + (sb.alpha - sa.alpha) * t));
		}
		return result;
	}
}
