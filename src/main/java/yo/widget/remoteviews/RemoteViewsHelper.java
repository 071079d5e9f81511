/*
 * Static wrappers that set view properties on RemoteViews by method name, with API checks where
 * the method differs between versions. setAlpha calls setAlpha below API 16 and setImageAlpha from
 * API 16. setTextSize does nothing up to API 15. setVisible maps false to GONE, so a hidden view
 * takes no space.
 */
package yo.widget.remoteviews;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

public class RemoteViewsHelper {

	public static void setBackgroundColor(RemoteViews remoteViews, int id,
			int backgroundColor) {
		setIntProperty(remoteViews, id, "setBackgroundColor", backgroundColor);
	}

	public static void setBackgroundResource(RemoteViews remoteViews, int id,
			int resId) {
		setIntProperty(remoteViews, id, "setBackgroundResource", resId);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void setAlpha(RemoteViews remoteViews, int viewId, int alpha) {
		if (Build.VERSION.SDK_INT < 16) {
			remoteViews.setInt(viewId, "setAlpha", alpha);
		}
		else {
			remoteViews.setInt(viewId, "setImageAlpha", alpha);
		}
	}

	public static void setColorFilter(RemoteViews remoteViews, int viewId,
			int color) {
		setIntProperty(remoteViews, viewId, "setColorFilter", color);
	}

	/**
	 * Every int setter goes through RemoteViews.setInt, which invokes the named method on the view
	 * when the views are applied. The name must therefore match a view method that takes one int.
	 */
	@SuppressLint("NewApi")
	private static void setIntProperty(RemoteViews remoteViews, int id,
			String propertyName, int nativeValue) {
		remoteViews.setInt(id, propertyName, nativeValue);
	}

	public static void setTextSize(RemoteViews remoteViews, int viewRes,
			int size) {
		if (Build.VERSION.SDK_INT <= 15) {
			return;
		}
		// The size is interpreted in dp.
		remoteViews.setTextViewTextSize(viewRes, TypedValue.COMPLEX_UNIT_DIP,
				size);
	}

	public static void setVisible(RemoteViews remoteViews, int resource,
			boolean isVisible) {
		remoteViews.setViewVisibility(resource, isVisible ? View.VISIBLE
				: View.GONE);
	}
}
