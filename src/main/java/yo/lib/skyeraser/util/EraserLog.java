/*
 * Static pass-throughs to rs.lib.Logger, each taking a tag, a format and its arguments. Pairs of
 * names share one level: d and debug, v and verbose, error and logError. log, info and warning all
 * go to the plain Logger.log.
 */
package yo.lib.skyeraser.util;

import rs.lib.Logger;

/**
 * Tagged, formatted log lines of the sky eraser and its neighbours; every level goes to
 * rs.lib.Logger.
 */
public class EraserLog {

	public static void log(String tag, String format, Object... args) {
		Logger.log(tag, format, args);
	}

	public static void d(String tag, String format, Object... args) {
		Logger.logDebug(tag, format, args);
	}

	public static void debug(String tag, String format, Object... args) {
		Logger.logDebug(tag, format, args);
	}

	public static void info(String tag, String format, Object... args) {
		Logger.log(tag, format, args);
	}

	public static void v(String tag, String format, Object... args) {
		Logger.logVerbose(tag, format, args);
	}

	public static void verbose(String tag, String format, Object... args) {
		Logger.logVerbose(tag, format, args);
	}

	/**
	 * warning has no level of its own; it logs exactly as info and log do.
	 */
	public static void warning(String tag, String format, Object... args) {
		Logger.log(tag, format, args);
	}

	public static void error(String tag, String format, Object... args) {
		Logger.logError(tag, format, args);
	}

	public static void logError(String tag, String format, Object... args) {
		Logger.logError(tag, format, args);
	}
}
