/*
 * Hands FloatInterpolator seven points, from .2 at key -5 up to 1 at key 10. Each point is higher
 * than the one before, so the values never fall as the key grows.
 */
package yo.lib.yogl.stage.model.light;

import rs.lib.FloatInterpolator;
import rs.lib.InterpolationPoint;

/**
 * Returns sheet light brightness interpolation for overcast conditions.
 */

public class OvercastSheetBrightnessInterpolator extends FloatInterpolator {

	public OvercastSheetBrightnessInterpolator () {
		super(createInput());
	}

	private static InterpolationPoint[] createInput () {
		InterpolationPoint[] input = new InterpolationPoint[] {new InterpolationPoint(-5, .2f),
			new InterpolationPoint(-3, .25f), new InterpolationPoint(-0.25f, .30f),
			new InterpolationPoint(1, .5f), new InterpolationPoint(2, .7f),
			new InterpolationPoint(5, .9f), new InterpolationPoint(10, 1f)};
		return input;
	}

}
