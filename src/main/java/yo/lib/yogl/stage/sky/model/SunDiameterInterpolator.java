/*
 * Maps the raw sun elevation to the sun's diameter for SkyModel.getSunDiameter: 70 at -12, 60 at 4
 * and 22 at 9, so the sun shrinks fast once it passes 4.
 */
package yo.lib.yogl.stage.sky.model;

import java.util.ArrayList;

import rs.lib.FloatInterpolator;
import rs.lib.InterpolationPoint;

public class SunDiameterInterpolator extends FloatInterpolator {
	
	
	public static SunDiameterInterpolator instance = new SunDiameterInterpolator();

	public SunDiameterInterpolator () {
		super(createInput());
	}
	
	private static InterpolationPoint[] createInput () {
		ArrayList<InterpolationPoint> result = new ArrayList<InterpolationPoint>();
		result.add(new InterpolationPoint(-12, 70f));
		result.add(new InterpolationPoint(4, 60f));
		result.add(new InterpolationPoint(9, 22f));
		return result.toArray(new InterpolationPoint[]{});
	}
}
