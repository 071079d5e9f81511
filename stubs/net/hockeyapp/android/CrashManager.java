// Stand-in for HockeySDK's CrashManager (HockeyApp, a retired service; called as
// net.hockeyapp.android.b): crash reports are not sent.
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {
    /**
     * HockeySDK's register installs an uncaught-exception handler and offers any saved crash
     * reports, but this empty body does neither.
     */
    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
    }
}
