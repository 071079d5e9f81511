/*
 * Tests the FLAG_EXTERNAL_STORAGE bit of the app's ApplicationInfo flags; isOnExternalStorage only
 * forwards to isAppOnSdCard.
 */
package rs.lib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class StorageUtil {
	/**
	 * Whether the app is installed on external storage (an SD card).
	 */
	public static boolean isAppOnSdCard(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}

	public static boolean isOnExternalStorage(Context context) {
		return isAppOnSdCard(context);
	}
}
