/*
 * Maps a sun level to a glow scale: 0.37 at 0, rising to 0.5 at 8, then held at 0.5 through 25 by
 * the repeated final value.
 */
package yo.lib.yogl.stage.sky.model;

import java.util.ArrayList;

import rs.lib.FloatInterpolator;
import rs.lib.InterpolationPoint;

public class SunGlowScaleInterpolator extends FloatInterpolator {
	
	
	public static SunGlowScaleInterpolator instance = new SunGlowScaleInterpolator();

	public SunGlowScaleInterpolator () {
		super(createInput());
	}
	
	private static InterpolationPoint[] createInput () {
		ArrayList<InterpolationPoint> result = new ArrayList<InterpolationPoint>();
		result.add(new InterpolationPoint(0, 0.37f));
		result.add(new InterpolationPoint(8, 0.5f));
		result.add(new InterpolationPoint(25, 0.5f));
		return result.toArray(new InterpolationPoint[]{});
	}
}
