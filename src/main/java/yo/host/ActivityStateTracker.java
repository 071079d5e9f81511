/*
 * Derives one app-wide visibility state by counting started and resumed activities in the
 * lifecycle callbacks. Each resume, pause, start or stop adjusts a counter and then calls
 * updateState. updateState checks the counters and maps them to foreground (something resumed),
 * visible (started but none resumed) or background (neither). It dispatches stateListener only
 * when that value differs from state, and listeners get a null payload, so they read the public
 * state field.
 */
package yo.host;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import rs.lib.Logger;
import rs.lib.event.Signal;

/**
 * Tracks window visibility state
 * Available states: foreground, visible, background
 */

public class ActivityStateTracker implements Application.ActivityLifecycleCallbacks {

	public static int STATE_FOREGROUND = 1;
	public static int STATE_VISIBLE = 2;
	public static int STATE_BACKGROUND = 3;
	private static String logTag = "ActivityLifecycle";
	/**
	 * Counts activities between resume and pause; onActivityPaused keeps it from going negative.
	 */
	private int resumedCount;
	/**
	 * Counts activities between start and stop.
	 */
	private int startedCount;
	public Signal stateListener = new Signal();
	/**
	 * Starts as background, which matches both counters at zero.
	 */
	public int state = STATE_BACKGROUND;

	@Override
	public void onActivityCreated(Activity activity,
			Bundle savedInstanceState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	@Override
	public void onActivityResumed(Activity activity) {
		log("resumed, Activity=" + activity);
		resumedCount++;
		updateState();
	}

	@Override
	public void onActivityPaused(Activity activity) {
		log("paused, Activity=" + activity);
		// A pause with no recorded resume is reported and the counter stays at zero, so
		// updateState does not throw.
		if (resumedCount == 0) {
			String report = "paused(), myResumed=0, model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE;
			Logger.analyticsAssert2(report);
		}
		else
			resumedCount--;
		updateState();
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity,
			Bundle outState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedCount++;
		updateState();
		log("started, Activity=" + activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedCount--;
		log("stopped, Activity=" + activity);
		// A stop can bring started to zero while a resume is still counted; zeroing resumedCount
		// keeps computeState from throwing on started=0 with resumed>0.
		if (startedCount == 0 && resumedCount > 0) {
			String report = "stopped(), started=0, resumed>0";
			Logger.analyticsAssertLabeled(report, "started=0 and resumed=" + resumedCount + ", model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
			resumedCount = 0;
		}
		updateState();
	}
	
	private void updateState() {
		if (resumedCount < 0) {
			throw new RuntimeException("resumed < 0");
		}
		// A stop without a matching start drives startedCount to -1 and ends here with an
		// exception.
		if (startedCount < 0) {
			throw new RuntimeException("started < 0");
		}
		int newState = computeState();
		if (state == newState) return;
		state = newState;
		log("change, this.state=" + getStateName(newState));		
		stateListener.dispatch(null);
	}


	private int computeState() {
		// Example: one activity started and none resumed gives visible; after its resume,
		// foreground.
		if (startedCount == 0 && resumedCount == 0) return STATE_BACKGROUND;
		
		if (resumedCount > 0) {
			if (startedCount == 0) throw new IllegalStateException("started=0 and resumed=" + resumedCount);
			return STATE_FOREGROUND;
		}
		else if (startedCount > 0) {
			return STATE_VISIBLE;
		}
		else {
			throw new IllegalStateException("started=" + startedCount + ", resumed=" + resumedCount);
		}
	}
	

	public String getStateName(int state) {
		if (state == STATE_FOREGROUND) return "foreground";
		else if (state == STATE_VISIBLE) return "visible";
		else if (state == STATE_BACKGROUND) return "background";
		else throw new IllegalStateException("Unexpected state=" + state);
	}

	private void log(String s) {
		Log.d(logTag, s);
	}
}
