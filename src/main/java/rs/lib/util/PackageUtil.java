/*
 * Answers whether a package is installed or an intent can be handled; the intent check delegates
 * to IntentUtil.
 */
package rs.lib.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class PackageUtil {
	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException for an unknown package, and that becomes
			// false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		return IntentUtil.isIntentResolvable(context, intent);
	}
}
