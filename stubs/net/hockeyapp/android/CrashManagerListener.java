// Stand-in for HockeySDK's CrashManagerListener (HockeyApp, a retired service; subclassed as
// net.hockeyapp.android.c with h() = shouldAutoUploadCrashes()).
package net.hockeyapp.android;

public abstract class CrashManagerListener {
    public boolean shouldAutoUploadCrashes() {
        return false;
    }
}
