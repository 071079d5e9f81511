// Stand-in for the app's DeskClock fork: AlarmStateManager keeps the host's loader (a), the
// analytics sink for alarm events (b) and the debug flag (c).
package com.android.deskclock.alarms;

import com.android.deskclock.b_2;
import com.android.deskclock.e_2;

public class AlarmStateManager {
    public static b_2 a;
    public static e_2 b;
    public static boolean c;
}
