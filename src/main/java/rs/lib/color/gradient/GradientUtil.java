/*
 * Looks up a color in a gradient by position. The scan expects stops sorted by ascending position
 * and stops at the first stop at or beyond the requested position.
 */
package rs.lib.color.gradient;

import java.util.ArrayList;

import rs.lib.color.AlphaColor;
import rs.lib.color.ColorUtil;

public class GradientUtil {

	/**
	 * Color and alpha of the gradient at a position, blended between the neighbouring stops. Positions
	 * before the first stop take the first stop; past the last stop (or in an empty gradient) there is
	 * no color and null is returned.
	 */
	public static AlphaColor findColor(ArrayList<GradientStop> gradient, float position, AlphaColor out) {
		// out is reused when one is given. It is written only on the non-null returns.
		if (out == null) out = new AlphaColor();
		GradientStop g1 = null;
		int n = gradient.size();
		for (int i = 0; i < n; i++) {
			GradientStop g2 = gradient.get(i);
			if (position <= g2.position) {
				// When two stops share a position the divisor would be zero, so the later stop is
				// taken as it is.
				if (g1 == null || g2.position == g1.position) {
					out.color = g2.color;
					out.alpha = g2.alpha;
					return out;
				}
				// For example, stops at 0 and 200 with position 50 give t = 0.25.
				float t = (position - g1.position) / (g2.position - g1.position);
				out.color = ColorUtil.mix(g1.color, g2.color, t);
				out.alpha = g1.alpha + (g2.alpha - g1.alpha) * t;
				return out;
			}
			g1 = g2;
		}
		return null;
	}
}
