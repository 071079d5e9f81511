// Stand-in for Crashlytics (com.crashlytics.android, not served): crash reporting is a service.
// Replaces the real kit; reports go to the log only.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics extends io.fabric.sdk.android.Kit {
	private static final String TAG = "Crashlytics";

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void logException(Throwable e) {
		Log.w(TAG, "logException", e);
	}

	/**
	 * These setters drop the key and value; Crashlytics attaches them to crash reports.
	 */
	public static void setString(String key, String value) {
	}

	public static void setBool(String key, boolean value) {
	}

	public static void setInt(String key, int value) {
	}

	public static void setLong(String key, long value) {
	}
}
