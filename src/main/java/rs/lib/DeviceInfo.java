/*
 * Reports one device capability from the Android API level alone, without querying the system at
 * runtime.
 */
package rs.lib;

import android.os.Build;

public class DeviceInfo {
	/**
	 * Whether the app is told when the connection comes back: Android 7 stopped sending
	 * CONNECTIVITY_ACTION to receivers declared in the manifest.
	 */
	public static boolean isConnectionDetectionSupported() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
	}
}
