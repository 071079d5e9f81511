/*
 * Hands ColorInterpolator seven color points keyed from -12 to 25. createInput picks one of two
 * tables based on Logger.traceGl, which is read each time an interpolator is built.
 */
package yo.lib.yogl.stage.model.light;

import rs.lib.InterpolationPoint;
import rs.lib.Logger;
import rs.lib.color.ColorInterpolator;

/**
 * Interpolates sun light colors.
 */
public class SunlightColorInterpolator extends ColorInterpolator {
	/**
	 * Public and static, and MoonLightInterpolator also uses it for its first point.
	 */
	public static int NIGHT_LIGHT_COLOR = 0x1d314d;

	public SunlightColorInterpolator () {
		super(createInput());
	}

	private static InterpolationPoint[] createInput () {
		// The two tables differ only at keys -12 and 0, where the traceGl table repeats key 1's
		// color; that makes the color flat from -12 up to 1.
		if (Logger.traceGl) {
			InterpolationPoint[] input = new InterpolationPoint[] {new InterpolationPoint(-12, 0x3c5f7d),
				new InterpolationPoint(0, 0x3c5f7d),
				new InterpolationPoint(1, 0x3c5f7d),
				new InterpolationPoint(2, 0xac7b57),
				new InterpolationPoint(4, 0xfad9d9),
				new InterpolationPoint(7, 0xffffff),
				new InterpolationPoint(25, 0xffffff)};
			return input;
		} else {
			InterpolationPoint[] input = new InterpolationPoint[] {new InterpolationPoint(-12, NIGHT_LIGHT_COLOR),
				new InterpolationPoint(0, NIGHT_LIGHT_COLOR),
				new InterpolationPoint(1, 0x3c5f7d),
				new InterpolationPoint(2, 0xac7b57),
				new InterpolationPoint(4, 0xfad9d9),
				new InterpolationPoint(7, 0xffffff),
				new InterpolationPoint(25, 0xffffff)};
			return input;
		}
	}

}
