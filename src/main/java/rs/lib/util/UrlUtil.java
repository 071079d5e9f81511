/*
 * Starts an ACTION_VIEW intent for a url through the context of the App singleton.
 */
package rs.lib.util;

import android.content.Intent;
import android.net.Uri;

import rs.lib.App;

public class UrlUtil {
	/**
	 * Opens the url in the browser, from the application context.
	 */
	public static void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// That context is not an activity, so starting an activity from it needs NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		App.getInstance().getContext().startActivity(intent);
	}
}
