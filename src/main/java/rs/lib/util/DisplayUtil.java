/*
 * Reads screen dimensions and derives a tablet test from the smallest width in density-independent
 * pixels.
 */
package rs.lib.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtil {

	public static int[] getScreenSize(Context context) {
		int[] res = new int[2];
		DisplayMetrics metrics = new DisplayMetrics();
		Point point = new Point();

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();

		d.getMetrics(metrics);

		// From API 17, getRealSize gives the full physical display, including areas taken by
		// system bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			d.getRealSize(point);
			res[0] = point.x;
			res[1] = point.y;
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// On API 13–16, getSize gives the size the app can use, leaving out system decoration.
			d.getSize(point);
			res[0] = point.x;
			res[1] = point.y;
		}
		else {
			// On older devices only the display metrics are available.
			res[0] = metrics.widthPixels;
			res[1] = metrics.heightPixels;
		}

		return res;
	}

	public static int getSmallestWidthDp(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Pixels divided by density give dp, so 1080 px at density 3 is 360 dp.
		float widthDp = metrics.widthPixels / metrics.density;
		float heightDp = metrics.heightPixels / metrics.density;
		// Taking the smaller side makes the result the same in portrait and landscape.
		float smallestWidth = Math.min(widthDp, heightDp);
		return (int)smallestWidth;
	}

	public static boolean isTablet(Context context) {
		return DisplayUtil.getSmallestWidthDp(context) >= 600;
	}
}
