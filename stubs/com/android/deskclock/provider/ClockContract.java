// Stand-in for the app's DeskClock fork (AOSP provider.ClockContract by its name, no artifact exists):
// setAuthority(String) sets the authority of the alarm content provider (ClockProvider);
// InstancesColumns.contentUri is the content URI of its alarm instances (AOSP
// InstancesColumns.CONTENT_URI), alarmsUri that of its alarms.
package com.android.deskclock.provider;

import android.net.Uri;

public class ClockContract {
    public static String authority;
    public static Uri alarmsUri;

    public static void setAuthority(String value) {
        authority = value;
        alarmsUri = Uri.parse("content://" + value + "/alarms");
        InstancesColumns.contentUri = Uri.parse("content://" + value + "/instances");
    }

    public static class InstancesColumns {
        public static Uri contentUri;
    }
}
