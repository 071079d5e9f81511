/*
 * Public static switches read by the library; each gets its value once, when the class loads.
 */
package rs.lib.util;

import android.os.Build;

/**
 * Switches of the library's features (also read as CoreFlags, Flags and SystemFeatures).
 */
public class FeatureFlags {
	public static boolean enabled = true;
	/**
	 * Scheduled jobs need the JobScheduler (Android 5).
	 */
	public static boolean jobsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	/**
	 * Copied from jobsEnabled at class load, so changing jobsEnabled later does not change it.
	 */
	public static boolean jobManagerEnabled = jobsEnabled;
	public static boolean backgroundDownload = true;
	public static boolean weatherCacheEnabled = true;
}
