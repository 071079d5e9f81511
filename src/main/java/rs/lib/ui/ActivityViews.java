/*
 * Static helpers for an activity's views. setupRootView makes the root view fit the system windows
 * and does nothing for null. getTopInset reads the platform's status_bar_height dimension, and
 * getIdentifier() returning 0 means that dimension was not found.
 */
package rs.lib.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Helpers for the root views of activities.
 */
public class ActivityViews {

	/**
	 * The content root keeps clear of the system bars.
	 */
	public static void setupRootView(Activity activity, View root) {
		if (root != null) root.setFitsSystemWindows(true);
	}

	/**
	 * Height of the status bar in pixels, 0 when the system does not say.
	 */
	public static int getTopInset(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
