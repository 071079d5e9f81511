/*
 * Checks one or several permissions against the calling process or this app.
 */
package rs.lib.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {
	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasPermissions(Context context, String... permissions) {
		// Stops at the first permission that is missing; an empty list gives true.
		for (String p : permissions) {
			if (!hasPermission(context, p)) return false;
		}
		return true;
	}
}
