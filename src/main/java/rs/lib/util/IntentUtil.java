/*
 * Builds the alarm-list intent, and checks or launches intents; createClockIntent and canResolve
 * only delegate to the first-named helpers.
 */
package rs.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;

public class IntentUtil {
	/**
	 * Opens the list of alarms in the clock app.
	 */
	public static Intent createAlarmsIntent() {
		// FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
		// activity.
		return new Intent(AlarmClock.ACTION_SHOW_ALARMS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Opens the clock app.
	 */
	public static Intent createClockIntent() {
		return createAlarmsIntent();
	}

	public static boolean isIntentResolvable(Context context, Intent intent) {
		// resolveActivity returns null when no installed activity matches the intent.
		return intent.resolveActivity(context.getPackageManager()) != null;
	}

	public static boolean canResolve(Context context, Intent intent) {
		return isIntentResolvable(context, intent);
	}

	public static void launchIntent(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}
}
