/*
 * Provides static logging helpers gated by a single global switch. Verbose and error messages go
 * to Android's Log, and debug messages go to rs.lib.Logger.
 */
package yo.radar.util;

import android.util.Log;

import java.util.Locale;

public class Logger {

    /**
     * Off by default. While it is false, every method returns before formatting, so no log output
     * is produced and the arguments are never formatted.
     */
    public static boolean enabled = false;

    /**
     * Formats with Locale.US so numbers print the same way in every device locale.
     */
    public static void logVerbose(String tag, String format, Object... args) {
        if(!enabled)
            return;

        Log.v(tag, String.format(Locale.US, format, args));
    }

    public static void logDebug(String tag, String format, Object... args) {
        if(!enabled)
            return;

        rs.lib.Logger.logTagged(tag, String.format(Locale.US, format, args));
    }

    public static void logError(String tag, String format, Object... args) {
        if(!enabled)
            return;

        Log.e(tag, String.format(Locale.US, format, args));
    }

}
