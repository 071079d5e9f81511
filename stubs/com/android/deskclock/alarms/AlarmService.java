// Stand-in for the app's DeskClock fork: AlarmService keeps the host's loader (field a).
package com.android.deskclock.alarms;

import com.android.deskclock.b_2;

public class AlarmService {
    public static b_2 a;
}
