// Stand-in for the app's DeskClock fork (obfuscated alarms.b, AOSP AlarmNotifications by its
// place): a(Class) sets the activity that alarm notifications open.
package com.android.deskclock.alarms;

public class b_2 {
    public static Class<?> activityClass;

    public static void a(Class<?> activity) {
        activityClass = activity;
    }
}
