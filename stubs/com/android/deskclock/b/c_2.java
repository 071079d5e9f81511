// Stand-in for the app's DeskClock fork (obfuscated b.c, AOSP ClockContract by its place):
// a(String) sets the authority of the alarm content provider (ClockProvider); c_3.n is the content
// URI of its alarm instances (AOSP InstancesColumns.CONTENT_URI by its place), alarmsUri that of its
// alarms.
package com.android.deskclock.b;

import android.net.Uri;

public class c_2 {
    public static String authority;
    public static Uri alarmsUri;

    public static void a(String value) {
        authority = value;
        alarmsUri = Uri.parse("content://" + value + "/alarms");
        c_3.n = Uri.parse("content://" + value + "/instances");
    }

    public static class c_3 {
        public static Uri n;
    }
}
