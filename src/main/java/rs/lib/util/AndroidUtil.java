/*
 * Holds a global cache switch and forwards the alarm-clock intent to IntentUtil.
 */
package rs.lib.util;

import android.content.Intent;

public class AndroidUtil {
	/**
	 * Whether weather is read from the cache for widgets.
	 */
	public static boolean cacheUpdatesEnabled = true;

	public static Intent createAlarmClockIntent() {
		return IntentUtil.createAlarmsIntent();
	}
}
