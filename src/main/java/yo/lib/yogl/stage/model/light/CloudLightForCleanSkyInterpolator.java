/*
 * Hands ColorInterpolator four color points at keys -10, 5, 8 and 25; keys 8 and 25 share
 * 0xffffff, so every key between them gives the same color.
 */
package yo.lib.yogl.stage.model.light;

import rs.lib.InterpolationPoint;
import rs.lib.color.ColorInterpolator;

/** Interpolates cloud light color for clean sky conditions. */
public class CloudLightForCleanSkyInterpolator extends ColorInterpolator {

	public CloudLightForCleanSkyInterpolator () {
		super(createInput());
	}

	private static InterpolationPoint[] createInput () {
		InterpolationPoint[] input = new InterpolationPoint[] {new InterpolationPoint(-10, 0x172e60),
			new InterpolationPoint(5, 0xfad9d9), new InterpolationPoint(8, 0xffffff), new InterpolationPoint(25, 0xffffff)};
		return input;
	}

}
