// Stand-in for the app's DeskClock fork (com.android.deskclock, no artifact exists):
// DeskClockDebug.enabled is the alarm code's debug flag.
package com.android.deskclock;

public class DeskClockDebug {
    public static boolean enabled = false;
}
