/*
 * Reads the device's UI mode and display metrics to tell whether it is a television and to
 * estimate the physical screen size.
 */
package rs.lib.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DeviceUtil {
	public static boolean isTv(Context context) {
		UiModeManager m = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		// A missing UiModeManager counts as not a television.
		return m != null && m.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	/**
	 * The diagonal of the screen in inches, from its pixels and dpi.
	 */
	public static double getScreenSizeInches(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Example: 1080 x 1920 px at 420 dpi gives 2.571 and 4.571 in, so the diagonal is
		// sqrt(27.51) ≈ 5.25 in.
		double x = dm.widthPixels / (double) dm.xdpi;
		double y = dm.heightPixels / (double) dm.ydpi;
		return Math.sqrt(x * x + y * y);
	}
}
