/*
 * Looks for a running service whose class name equals the fully qualified name of the given class.
 */
package rs.lib.util;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtil {
	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) return false;
		// Integer.MAX_VALUE asks for every running service the system reports; no match gives
		// false.
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(info.service.getClassName())) return true;
		}
		return false;
	}
}
