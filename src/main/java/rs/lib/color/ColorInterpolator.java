/*
 * Copies the points into parallel arrays once, so get() never touches the InterpolationPoint
 * objects.
 */
package rs.lib.color;

import rs.lib.InterpolationPoint;

/**
 * Color by a key (e.g. sun elevation): the colors of the two nearest points are blended; keys outside
 * the points give the first or last color. The points must be sorted by x.
 */
public class ColorInterpolator {
	private final float[] myX;
	private final int[] myColors;

	public ColorInterpolator(InterpolationPoint[] points) {
		int n = points.length;
		myX = new float[n];
		myColors = new int[n];
		for (int i = 0; i < n; i++) {
			myX[i] = points[i].x;
			// Each point's value must be an Integer color, or the cast throws.
			myColors[i] = (Integer) points[i].value;
		}
	}

	public int get(float x) {
		int n = myX.length;
		// An empty point list makes this throw ArrayIndexOutOfBoundsException.
		if (x <= myX[0]) return myColors[0];
		for (int i = 1; i < n; i++) {
			if (x < myX[i]) {
				// E.g. points at 0 and 10 with x = 2.5 give t = 0.25 between their colors.
				float t = (x - myX[i - 1]) / (myX[i] - myX[i - 1]);
				return ColorUtil.mix(myColors[i - 1], myColors[i], t);
			}
		}
		return myColors[n - 1];
	}
}
