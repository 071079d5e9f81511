package yo.widget.forecast.color;

import android.graphics.Color;

import yo.widget.WidgetConfig;
import yo.widget.forecast.cell.CellModel;

/**
 * Picks the cell color and alpha from the background color, alpha and theme. It shares static
 * scratch state, so callers are not thread-safe, and each call overwrites the ColorState returned
 * by the previous call.
 */
public class ColorAdjuster {
	private static float[] hsv = new float[3];
	private static ColorState state = new ColorState();

	public static ColorState resolveColor(CellModel model, boolean singleColor) {
		state.color = model.backgroundColor;
		boolean isDark = model.isDarkTheme;
		// For theme 2, a dark base color (HSV value below 0.5) is handled on the dark
		// path.
		boolean isCustomTheme = model.theme == WidgetConfig.THEME_CUSTOM;
		if (isCustomTheme) {
			Color.colorToHSV(model.backgroundColor, hsv);
			float value = hsv[2];
			boolean isLight = value >= 0.5;
			if (!isLight) {
				isDark = true;
			}
		}
		boolean isStrong = false;
		if (isDark) {
			// Dark cells raise alpha by 0.2, capped at 1. For example, alpha 0.9 gives 1.0,
			// and 0.5 gives 0.7.
			float a = Math.min(model.backgroundAlpha + 0.19999999f, 1);
			boolean strong = model.backgroundAlpha >= 0.8;
			if (strong) {
				isStrong = true;
			}
			if (!singleColor) {
				state.alpha = a;
			} else {
				state.alpha = model.backgroundAlpha;
			}
		} else {
			// Other cells lower alpha by 0.2, floored at 0. For example, alpha 0.3 gives
			// 0.1.
			float a = Math.max(model.backgroundAlpha - 0.19999999f, 0);
			boolean weakForAggregatedCells = model.backgroundAlpha <= 0.19999999f;
			boolean strong = model.backgroundAlpha >= 0.8;
			if (!singleColor) {
				if (weakForAggregatedCells) {
					// Aggregated cells never drop below 0.2 alpha.
					state.alpha = 0.19999999f;
				} else {
					state.alpha = model.backgroundAlpha;
				}
			} else {
				state.alpha = a;
			}
			if (strong) {
				isStrong = true;
			}
		}


		if (isStrong && isDark && singleColor) {
			int color = model.backgroundColor;
			Color.colorToHSV(color, hsv);
			// f grows from 0 at alpha 0.8 to 0.15 at alpha 1. For example, 0.9 gives
			// d=0.1, dd=0.1, f=0.5*0.15=0.075, so the color is brightened and desaturated by
			// 0.075.
			float d = 1 - model.backgroundAlpha;
			float dd = 0.19999999f - d;
			float f = dd / 0.19999999f;
			f *= 0.15f;
			float value = hsv[2] + f;
			hsv[1] = Math.max(0, hsv[1] - f);
			hsv[2] = Math.min(1, value);
			int lighter = Color.HSVToColor(hsv);
			state.color = lighter;
		}

		if (isStrong && !isDark && singleColor) {
			int color = model.backgroundColor;
			Color.colorToHSV(color, hsv);
			float d = 1 - model.backgroundAlpha;
			float dd = 0.19999999f - d;
			// Here f runs from 0 to 1 over alpha 0.8..1. At alpha 1, saturation drops
			// by a third and value reaches 1.
			float f = dd / 0.19999999f;

			// increase brightness and decrease saturation
			float c = f;
			hsv[1] = hsv[1] - (hsv[1] / 3) * c;
			float value = hsv[2] + c * (1 - hsv[2]);
			hsv[2] = value;
			int selectedColor = Color.HSVToColor(hsv);
			state.color = selectedColor;
		}
		return state;
	}

	public static class ColorState {
		public int color;
		public float alpha = 1;

		public String toString() {
			return String.format("col=%d,alpha=%f", color, alpha);
		}
	}


}
