/*
 * Maps sun elevation to a packed RGB sun color for SkyModel.getSunColor through the
 * ColorInterpolator base, using eight points from -12 to 25.
 */
package yo.lib.yogl.stage.sky.model;

import java.util.ArrayList;

import rs.lib.InterpolationPoint;
import rs.lib.color.ColorInterpolator;

public class SunColorInterpolator extends ColorInterpolator {
	
	
	/**
	 * Shared instance created at class load, which SkyModel reads instead of building its own.
	 */
	public static SunColorInterpolator instance = new SunColorInterpolator();

	public SunColorInterpolator () {
		super(createInput());
	}
	
	private static InterpolationPoint[] createInput () {
		ArrayList<InterpolationPoint> result = new ArrayList<InterpolationPoint>();
		result.add(new InterpolationPoint(-12, 0xED7524));
		result.add(new InterpolationPoint(-2, 0xE77A33));
		result.add(new InterpolationPoint(-1, 0xFFFFCC));
		result.add(new InterpolationPoint(2.5f, 0xFFF39A));
		result.add(new InterpolationPoint(4, 0xFFF7B8));
		// From 5 upward every point holds the same color, so the sun color stops changing above
		// that level.
		result.add(new InterpolationPoint(5, 0xFFFFFF));
		result.add(new InterpolationPoint(12, 0xFFFFFF));
		result.add(new InterpolationPoint(25, 0xFFFFFF));
		return result.toArray(new InterpolationPoint[]{});
	}
}
