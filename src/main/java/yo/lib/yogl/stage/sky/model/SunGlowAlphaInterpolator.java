/*
 * Maps a sun level to a glow alpha: 0 at -1, 0.8 at 0 and 1 at 25, so most of the rise happens
 * between -1 and 0, and the rest is spread over the next 25.
 */
package yo.lib.yogl.stage.sky.model;

import java.util.ArrayList;

import rs.lib.FloatInterpolator;
import rs.lib.InterpolationPoint;

public class SunGlowAlphaInterpolator extends FloatInterpolator {
	
	
	public static SunGlowAlphaInterpolator instance = new SunGlowAlphaInterpolator();

	public SunGlowAlphaInterpolator () {
		super(createInput());
	}
	
	private static InterpolationPoint[] createInput () {
		ArrayList<InterpolationPoint> result = new ArrayList<InterpolationPoint>();
		result.add(new InterpolationPoint(-1, 0f));
		result.add(new InterpolationPoint(0, 0.8f));
		result.add(new InterpolationPoint(25, 1f));
		return result.toArray(new InterpolationPoint[]{});
	}
}
