// Stand-in for the app's DeskClock fork (obfuscated b.b, AOSP AlarmInstance by its place): a(resolver,
// selection, args) lists the alarm instances, a() is one instance's alarm time. The alarm engine is a
// later part; until it is in there are no instances, so the clock widgets show no next alarm.
package com.android.deskclock.b;

import android.content.ContentResolver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class b_2 {
    private Calendar alarmTime;

    public static List<b_2> a(ContentResolver resolver, String selection, String... selectionArgs) {
        return new ArrayList<>();
    }

    public Calendar a() {
        return alarmTime;
    }
}
