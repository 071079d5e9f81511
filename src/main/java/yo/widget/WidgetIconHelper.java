/*
 * Sets the icon image and its look in a widget's RemoteViews. The "shape" style applies a tint,
 * keeps a 0xcc alpha and uses a plain drawable for one icon. The "colorBright" style swaps some
 * color drawables for their bright counterparts, and any other style only resets the filter and
 * full alpha. getIconResource returns the same drawable whatever it is passed.
 */
package yo.widget;

import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.remoteviews.RemoteViewsHelper;

public class WidgetIconHelper {
	
	public static int getIconResource(String weatherIcon) {
        return R.drawable.weather_icons_color_large_00;
	}

	public static void applyIconStyle(RemoteViews views, int iconViewId, String style, int resourceId) {
		if ("shape".equals(style)) {
			RemoteViewsHelper.setColorFilter(views, iconViewId, -1);
            if (resourceId == R.drawable.weather_icons_color_large_15) resourceId = R.drawable.weather_icons_large_15;
            // 0xcc is 204 of 255, about 80% opaque.
            RemoteViewsHelper.setAlpha(views, iconViewId, 0xcc);
        }
		else if ("colorBright".equals(style)) {
			RemoteViewsHelper.setColorFilter(views, iconViewId, 0xffffff);
			if (resourceId >= R.drawable.weather_icons_color_large_17 && resourceId <= R.drawable.weather_icons_color_large_22) {
				// The id offset maps each icon in the 17–22 range to its bright counterpart, for
				// example color_large_18 to bright_large_18, and relies on both drawable sets
				// having ids in the same consecutive order.
				resourceId += R.drawable.weather_icons_color_bright_large_17 - R.drawable.weather_icons_color_large_17;
			}
			if (resourceId >= R.drawable.weather_icons_color_large_24 && resourceId <= R.drawable.weather_icons_color_large_27) {
				resourceId = R.drawable.weather_icons_color_bright_large_20;
			}
			if (resourceId == R.drawable.weather_icons_color_large_21) {
				resourceId = R.drawable.weather_icons_color_bright_large_21;
			}

			RemoteViewsHelper.setAlpha(views, iconViewId, 0xff);
		}
		else {
			RemoteViewsHelper.setColorFilter(views, iconViewId, 0xffffff);
			RemoteViewsHelper.setAlpha(views, iconViewId, 0xff);
		}

		views.setImageViewResource(iconViewId, resourceId);
	}

}
