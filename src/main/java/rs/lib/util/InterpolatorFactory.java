/*
 * Hands out a new AccelerateDecelerateInterpolator on every call; the configuration argument does
 * not change the result.
 */
package rs.lib.util;

import android.content.res.Configuration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class InterpolatorFactory {
	/**
	 * The interpolator of the library's fades; the same for every configuration.
	 */
	public static Interpolator create(Configuration config) {
		return new AccelerateDecelerateInterpolator();
	}
}
