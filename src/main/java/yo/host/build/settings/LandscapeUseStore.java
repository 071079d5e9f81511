/*
 * Stores a per-landscape last-use timestamp in a separate private SharedPreferences file named
 * landscape_options, under the id plus _use_timestamp. A landscape with nothing stored reads as 0.
 */
package yo.host.build.settings;

import android.app.Activity;
import android.content.SharedPreferences;

import rs.lib.App;

public class LandscapeUseStore {

	public static long getLandscapeUseTimestamp(String id) {
		SharedPreferences sp = App.getInstance().getContext().getSharedPreferences("landscape_options", Activity.MODE_PRIVATE);
		return sp.getLong(id + "_use_timestamp", 0);
	}

	public static void setLandscapeUseTimestamp(String id, long timestamp) {
		SharedPreferences sp = App.getInstance().getContext().getSharedPreferences("landscape_options", Activity.MODE_PRIVATE);
		// apply writes to disk asynchronously, unlike the commit calls in GeneralSettings.
		sp.edit().putLong(id + "_use_timestamp", timestamp).apply();
	}

}
