/*
 * Reads the system navigation_bar_width dimension and the default display's rotation through the
 * given context.
 */
package rs.lib.util;

import android.content.Context;
import android.view.WindowManager;

public class NavBarUtils {
	public static int getNavBarWidth(Context context) {
		int id = context.getResources().getIdentifier("navigation_bar_width", "dimen", "android");
		// getIdentifier returns 0 when the platform has no such resource, so the width is then 0.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * One of the Surface.ROTATION_* values of the default display.
	 */
	public static int getRotation(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getRotation();
	}
}
