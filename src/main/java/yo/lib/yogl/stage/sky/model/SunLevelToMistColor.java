/*
 * Maps a sun level to a mist color through ColorInterpolator, rising through three points up to
 * level 0 and ending at SkyModel.TOP_OVERCAST_COLOR at 5; a shared instance is created at class
 * load.
 */
package yo.lib.yogl.stage.sky.model;

import java.util.ArrayList;

import rs.lib.InterpolationPoint;
import rs.lib.color.ColorInterpolator;

public class SunLevelToMistColor extends ColorInterpolator {
	
	
	public static SunLevelToMistColor instance = new SunLevelToMistColor();

	public SunLevelToMistColor () {
		super(createInput());
	}
	
	private static InterpolationPoint[] createInput () {
		ArrayList<InterpolationPoint> result = new ArrayList<InterpolationPoint>();
		result.add(new InterpolationPoint(-12, 0x202020));
		result.add(new InterpolationPoint(-5, 0x404040));
		result.add(new InterpolationPoint(0, 0x808080));
		// Read when the instance is built, so later changes to that non-final field do not reach
		// this point.
		result.add(new InterpolationPoint(5, SkyModel.TOP_OVERCAST_COLOR));
		return result.toArray(new InterpolationPoint[]{});
	}
}
