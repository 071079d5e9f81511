/*
 * Defines the sky gradient for seven sun levels (-15, -8, -6, -1, 3, 6 and 25) as lists of
 * GradientStop(color, position) with positions from 0 to 255. SkyModel.getSkyColorForY maps y = 0
 * to position 0 and y = height to 255, so position 0 is the top of the sky and 255 the horizon.
 * The GradientInterpolator base produces gradients for levels between the keys. SkyModel and
 * SunLevelToAirColorInterpolator each construct their own instance.
 */
package yo.lib.yogl.stage.sky.model;

import java.util.ArrayList;

import rs.lib.InterpolationPoint;
import rs.lib.color.gradient.GradientInterpolator;
import rs.lib.color.gradient.GradientStop;

public final class SunLevelToSkyGradientInterpolator extends GradientInterpolator {
	public SunLevelToSkyGradientInterpolator() {
		super(createInput());
	}
	
	private static InterpolationPoint[] createInput () {
		ArrayList<InterpolationPoint> result = new ArrayList<InterpolationPoint>();
		ArrayList<GradientStop> stops;
		
		// sun -15
		stops = new ArrayList<GradientStop>();
		stops.add(new GradientStop(2585, 0));
		stops.add(new GradientStop(6500, 255));
		// The last stop is repeated at 255. SkyModel.findGradientColorForRatio returns at the
		// first stop whose position is at least the ratio, so the repeat is never reached there.
		stops.add(new GradientStop(6500, 255));			
		result.add(new InterpolationPoint(-15, stops));
	
		// sun -8
		stops = new ArrayList<GradientStop>();
		stops.add(new GradientStop(2585, 0));
		stops.add(new GradientStop(6495, 125));
		stops.add(new GradientStop(19325, 255));
		stops.add(new GradientStop(19325, 255));
		result.add(new InterpolationPoint(-8, stops));
	
		// sun -6
		stops = new ArrayList<GradientStop>();
		stops.add(new GradientStop(0x051423, 0));
		stops.add(new GradientStop(0x0A2341, 84));
		stops.add(new GradientStop(0x19285E, 168));
		stops.add(new GradientStop(0x9B3737, 255));
		result.add(new InterpolationPoint(-6, stops));
		
		// sun -1
		stops = new ArrayList<GradientStop>();
		stops.add(new GradientStop(0x013764, 0));
		stops.add(new GradientStop(0x204664, 96));
		// Position 96 appears twice with one color; a ratio of exactly 96 returns at the first
		// copy.
		stops.add(new GradientStop(0x204664, 96));
		// The last stop of each list is what SunLevelToAirColorInterpolator takes as the air color
		// for that level.
		stops.add(new GradientStop(0xF9825F, 255));
		result.add(new InterpolationPoint(-1, stops));
		
		//+3
		stops = new ArrayList<GradientStop>();
		stops.add(new GradientStop(0x486E95, 0));
		stops.add(new GradientStop(0xF59363, 255));
		stops.add(new GradientStop(0xF59363, 255));
		result.add(new InterpolationPoint(3, stops));
		
		//+6
		stops = new ArrayList<GradientStop>();
		// From this level on, the gradients have only a top stop and a bottom stop.
		stops.add(new GradientStop(0x055AB4, 0));
		stops.add(new GradientStop(0x87C3C3, 255));
		result.add(new InterpolationPoint(6, stops));

		//+25
		stops = new ArrayList<GradientStop>();
		stops.add(new GradientStop(0x0669CB, 0));
		stops.add(new GradientStop(0x90D8FF, 255));
		result.add(new InterpolationPoint(25, stops));
		
		return result.toArray(new InterpolationPoint[]{});
	}
}
