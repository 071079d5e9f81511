// Stand-in for HockeySDK's Tracking (HockeyApp, a retired service; called as net.hockeyapp.android.j
// in MainFragment before its names were mended): usage time is not tracked.
package net.hockeyapp.android;

import android.app.Activity;

public class Tracking {
    /**
     * HockeySDK saves the usage start time here and stopUsage adds the elapsed time, but these
     * bodies store nothing.
     */
    public static void startUsage(Activity activity) {
    }

    public static void stopUsage(Activity activity) {
    }
}
