// Stand-in for the app's DeskClock fork (com.android.deskclock, obfuscated): i.a is the alarm
// code's debug flag.
package com.android.deskclock;

public class i {
    public static boolean a = false;
}
