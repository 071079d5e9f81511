// Stand-in for the app's DeskClock fork: AlarmInitReceiver keeps the host's loader (field a), which
// defers alarm work until the host has loaded. a(Context) is where the alarm engine (a later part)
// reschedules its alarms on app start; this stand-in has none.
package com.android.deskclock;

import android.content.Context;

public class AlarmInitReceiver {
    public static b_2 a;

    public static void a(Context context) {
    }
}
