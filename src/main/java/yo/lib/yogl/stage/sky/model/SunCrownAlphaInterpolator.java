/*
 * Maps a sun level to a crown alpha through FloatInterpolator: 0 at -2, 0.8 from 1 through 4.5,
 * and 1 at 8.
 */
package yo.lib.yogl.stage.sky.model;

import java.util.ArrayList;

import rs.lib.FloatInterpolator;
import rs.lib.InterpolationPoint;

public class SunCrownAlphaInterpolator extends FloatInterpolator {
	
	
	public static SunCrownAlphaInterpolator instance = new SunCrownAlphaInterpolator();

	public SunCrownAlphaInterpolator () {
		super(createInput());
	}
	
	private static InterpolationPoint[] createInput () {
		ArrayList<InterpolationPoint> result = new ArrayList<InterpolationPoint>();
		result.add(new InterpolationPoint(-2, 0f));
		result.add(new InterpolationPoint(1, 0.8f));
		// Equal values at 1 and 4.5 hold the alpha flat across that band.
		result.add(new InterpolationPoint(4.5f, 0.8f));
		result.add(new InterpolationPoint(8, 1f));
		return result.toArray(new InterpolationPoint[]{});
	}
}
