/*
 * Hands ColorInterpolator two points: key 0 takes SunlightColorInterpolator.NIGHT_LIGHT_COLOR and
 * key 20 takes a second fixed color.
 */
package yo.lib.yogl.stage.model.light;

import rs.lib.InterpolationPoint;
import rs.lib.color.ColorInterpolator;

/** Interpolates moon light color, starting from the night light color. */
public class MoonLightInterpolator extends ColorInterpolator {

	public MoonLightInterpolator () {
		super(createInput());
	}

	private static InterpolationPoint[] createInput () {
		InterpolationPoint[] input = new InterpolationPoint[] {new InterpolationPoint(0, SunlightColorInterpolator.NIGHT_LIGHT_COLOR),
			new InterpolationPoint(20, 0x264167)};
		return input;
	}

}
