/*
 * Static logging front end: lines go to Android's log, to Crashlytics when crashReportingEnabled
 * is set, and to the in-memory logBuffer when bufferEnabled is set. Severe messages are also
 * dispatched as "severe" events on a lazily created event bus, unless throwOnSevere or
 * throwOnError turns them into a RuntimeException first. Analytics asserts log severely and then
 * send a debug event through the app's tracker. Many public methods are thin aliases into
 * logTagged, logSevere, failWith, logNonFatalDetail or analyticsAssertLabeled, and the class also
 * holds global flags read elsewhere, such as the forced screen values ScreenInfo uses.
 */
package rs.lib;

import android.opengl.GLES20;
import android.opengl.GLU;
import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Locale;
import java.util.Map;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;

public class Logger {

    public static final String TAG = "YoPrint";

    public static boolean debugEnabled;
    public static boolean verboseEnabled = false;
    public static boolean testMode = false;
    public static boolean releaseMode = false;
    public static boolean throwOnSevere;
    public static boolean throwOnError;
    /**
     * -1 means no override; otherwise ScreenInfo.init uses these values in place of measured ones,
     * and a forced width or height also skips its size-range query.
     */
    public static int forcedWidth = -1;
    public static int forcedHeight = -1;
    public static int forcedDpi = -1;
    public static boolean traceGl = false;
    public static boolean traceNetwork = false;
    public static boolean traceInput = false;


	
    public static float minScale = 1;
    public static float maxScale = 2.5f;
    public static long runningLoadThreadCount = 0;
    public static long totalLoadThreadCount = 0;
    
    public static boolean crashReportingEnabled = true;
    
    public static boolean profilingEnabled = false;
    
    public static boolean strictMode = false;

	public static boolean bufferEnabled = false;

	/**
	 * Nothing here trims this buffer; readers take its tail through getLogTail.
	 */
	public static StringBuffer logBuffer = new StringBuffer();

	public static boolean traceTasks = false;

	public static boolean fontsLoaded = false;

	public static boolean skipAnalytics = false;

	public static boolean skipCrashReport = false;

	public static boolean traceTextureAtlases = false;

	public static boolean traceWeatherUpdater;

	public static boolean traceWidgets;

	public static boolean cleanupDone;

	public static boolean leakCheckEnabled = false;

	private static Signal eventBus;

	public static boolean initialized = true;

	public static boolean ready = true;

	public static boolean enabled = false;
	public static boolean buggy = false;
	public static boolean doMockServer = false;
	public static boolean INFO = false;
	public static boolean RELEASE = false;
	/**
	 * Counters of the worker threads started for loading and of those still running.
	 */
	public static int totalThreadCount = 0;
	public static int runningThreadCount = 0;

	/**
	 * Locale.US keeps number formatting the same whatever the device locale.
	 */
	public static void log(String tag, String format, Object... args) {
		logFormatted(tag, format, args);
	}

	public static void log(String msg, Exception e) {
		log(msg + "\n" + CoreUtil.getStackTraceString(e));
	}

	public static void logDebug(String tag, String format, Object... args) {
		if (debugEnabled) logFormatted(tag, format, args);
	}

	public static void logVerbose(String tag, String format, Object... args) {
		if (verboseEnabled) logFormatted(tag, format, args);
	}

	public static void v(String tag, String format, Object... args) {
		logVerbose(tag, format, args);
	}

	public static void logError(String tag, String format, Object... args) {
		// Goes through logSevere, so it can throw when throwOnSevere is set.
		logSevereTagged(tag, String.format(Locale.US, format, args));
	}

	public static void logError(String msg) {
		logSevere(msg);
	}

	public static void error(Exception e) {
		logException(e);
	}

	public static void error(String msg, String detail) {
		logNonFatalDetail(msg, detail);
	}

	public static void severeFail(String msg) {
		failWith(msg);
	}

	public static void analyticsAssert(String action, String label) {
		analyticsAssertLabeled(action, label);
	}

	public static void logAssertLabeled(String action, String label) {
		analyticsAssertLabeled(action, label);
	}

	public static void logEventLabeled(String action, String label) {
		analyticsAssertLabeled(action, label);
	}

	/**
	 * Lines over 4000 characters are written to Log.d in 4000-character pieces, recursing on the
	 * rest.
	 */
	public static void log(String line) {
		if (line.length() > 4000) {
			android.util.Log.d(TAG, line.substring(0, 4000));
			log(line.substring(4000));
		} else {
			android.util.Log.d(TAG, line);
			if (crashReportingEnabled) {
				ensureCrashlyticsInit();
				Crashlytics.log(line);
			}
			if (bufferEnabled) {
				long nowMs = TimeUtils.getNowWithoutZone();
				StringBuffer b = new StringBuffer();
				b.append(TimeUtils.formatTime(nowMs)).append(".").append(nowMs % 1000).append(" ").append(line).append("\n");
				logBuffer.append(b);
			}
		}
	}

	public static void ensureCrashlyticsInit() {
		// Fabric is started on first use with the app context, before the Crashlytics call that
		// follows it.
		if (!io.fabric.sdk.android.Fabric.isInitialized()) io.fabric.sdk.android.Fabric.with(App.getInstance().getContext(), new Crashlytics());
	}

	public static void logTagged(String tag, String line) {
		if (line.length() > 4000) {
			android.util.Log.d(TAG, line.substring(0, 4000));
			logTagged(tag, line.substring(4000));
		} else {
			android.util.Log.d(tag, line);
			if (crashReportingEnabled) {
				ensureCrashlyticsInit();
				Crashlytics.log(String.format("%s::%s", tag, line));
			}
			if (bufferEnabled) {
				long nowMs = TimeUtils.getNowWithoutZone();
				logBuffer.append(TimeUtils.formatTime(nowMs)).append(".").append(nowMs % 1000).append(" ").append(tag).append(": ").append(line).append("\n");
			}
		}
	}

	public static void logSevereTagged(String tag, String line) {
		if (line.length() > 4000) {
			android.util.Log.d(TAG, line.substring(0, 4000));
			logSevereTagged(tag, line.substring(4000));
		} else {
			logSevere(String.format("%s::%s", tag, line));
		}
	}
	
	public static void logSevere(String msg) {
		android.util.Log.e(TAG, " [SEVERE] "+msg);
		if (crashReportingEnabled) {
			Crashlytics.log("[SEVERE] " + msg);
		}
		if (bufferEnabled) {
			logBuffer.append(msg).append("\n");
		}
		// The throw comes after logging and buffering but before dispatch, so listeners get no
		// event when it throws.
		if (throwOnSevere) {
			throw new RuntimeException(msg);
		}
		// Listeners on getEventBus receive the message text as the event target.
		Event e = new Event("severe");
		e.setTarget(msg);
		Logger.getEventBus().dispatch(e);
	}
	
	public static void logException(Exception e) {
		logSevere(CoreUtil.getStackTraceString(e));
	}

	public static void logExceptionWithMessage(String msg, Exception e) {
		logSevere(msg+"\n"+CoreUtil.getStackTraceString(e));
	}

	public static void logCallStack() {
		// A null message logs only the current stack trace, or throws a RuntimeException with no
		// message when throwOnError is set.
		failWith(null);
	}

	public static void failWith(String msg) {
		// Checked first, so nothing is logged when it throws.
		if (throwOnError) {
			throw new RuntimeException(msg);
		}
		if (msg != null) {
			logSevere(msg);
		}
		// A fresh Exception captures the caller's stack at this point.
		logSevere(CoreUtil.getStackTraceString(new Exception()));
	}

	public static void logWarning(String msg) {
		logNonFatalDetail(msg, null);
	}

	/**
	 * Reports a made-up IllegalStateException as a non-fatal, with detail stored under the key
	 * "text"; it writes nothing to logcat and does nothing when crash reporting is off.
	 */
	public static void logNonFatalDetail(String msg, String detail) {
		if (crashReportingEnabled) {
			ensureCrashlyticsInit();
			if (detail != null) Crashlytics.setString("text", detail);
			Crashlytics.logException(new IllegalStateException(msg));
		}
	}
	
	public static Signal getEventBus() {
		if (eventBus == null) {
			eventBus = new Signal();
		}
		return eventBus;
	}
	
	public static String mapToString(Map<String, String> map) {
		StringBuilder stringBuilder = new StringBuilder();

		// Each entry becomes a "key: value" line, and a null value prints as null.
		for (String key : map.keySet()) {
			stringBuilder.append(key);
			stringBuilder.append(": ");
			String value = map.get(key);
			stringBuilder.append(value);
			stringBuilder.append("\n");
		}
		return stringBuilder.toString();
	}

	public static void analyticsAssert2(String action) {
		analyticsAssertLabeled(action, null);
	}
	public static void analyticsCritical(String action, String label) {
		analyticsAssertLabeled("[CRITICAL] " + action, label);
	}
	public static void analyticsAssertLabeled(String action, String label) {
		// Logged severely first, so with throwOnSevere set no analytics event is sent.
		Logger.logSevere("analyticsAssert(), action="+action+", label...\n"+label);
		HitBuilders.EventBuilder b = new HitBuilders.EventBuilder().setCategory("debug");
		b.setAction(action).build();
		if (label != null) {
			// Newlines become "|" so the label stays on one line.
			label = label.replace("\n", "|");
			b.setLabel(label);
		}
		App.getInstance().getTracker().send(b.build());
	}
	
	public static void checkGlError(String op) {
	    // Only the first error code that glGetError returns is checked per call.
	    int error = GLES20.glGetError();
	    if (error != GLES20.GL_NO_ERROR) {
	    	Logger.logSevere(op + ", glError " + glErrorToString(error));
	    }
	}

	@NonNull
	public static String glErrorToString(int error) {
		// The result is the numeric code, followed by GLU's description in quotes when one exists.
		String value = "" + error;
		String message = GLU.gluErrorString(error);
		if (message != null && !"".equals(message)) value += " \"" + message + "\"";
		return value;
	}
	
	public static void logFormatted(String tag, String format, Object... args) {
		logTagged(tag, String.format(Locale.US, format, args));
	}
	
	public static void logFormattedIfDebug(String tag, String format, Object... args) {
		if (!debugEnabled) return;
		// Unlike logFormatted, this uses the device's default locale.
		logTagged(tag, String.format(format, args));
	}	
		
	/**
	 * Goes to Crashlytics only, never to logcat or the buffer.
	 */
	public static void logCrashOnly(String msg) {
		if (crashReportingEnabled) {
			ensureCrashlyticsInit();
			Crashlytics.log(msg);
		}
	}

	public static String memoryUsage() {
		String string = "Memory...";
		string += "\n\tAvailable: " + (Runtime.getRuntime().maxMemory() / 1048576L) + "MB";
		string += "\n\tConsumed: " + (Runtime.getRuntime().totalMemory() / 1048576L) + "MB";
		// Free here is maxMemory minus totalMemory, the heap not yet claimed; for example, 256 MB
		// max with 100 MB claimed shows 156 MB.
		string += "\n\tFree: " + ((Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()) / 1048576L) + "MB";
		string += "\n\tRuntime.getRuntime().freeMemory(): " + (Runtime.getRuntime().freeMemory()/1048576L + "MB");
		return string;
	}

	public static String getLogBuffer() {
		return getLogTail(10000);
	}

	public static String getLogTail(int maxLen) {
		String text = logBuffer.toString();
		if (text.length() > maxLen) {
			// Keeps the last maxLen characters behind a "[cut]" mark; for example, 12000 buffered
			// characters with maxLen 10000 give minI 2000 and a 10005-character result.
			int minI = Math.max(0, text.length() - maxLen);
			text = "[cut]"+text.substring(minI, minI+maxLen);
		}
		return text;
	}
}
