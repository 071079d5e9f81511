// Stand-in for HockeySDK's UpdateManager (HockeyApp, a retired service; called as
// net.hockeyapp.android.m): there are no beta updates to check.
package net.hockeyapp.android;

import android.app.Activity;

public class UpdateManager {
    /**
     * HockeySDK asks its server for a newer build and can show an update dialog, but this empty
     * body does nothing.
     */
    public static void register(Activity activity, String appIdentifier) {
    }
}
