// Stand-in for the app's DeskClock fork (AOSP AlarmInitReceiver by its name, no artifact exists):
// after boot it registers the waiting alarm instances with
// AlarmManager again, once the host has loaded (the loader). fixAlarmInstances(Context)
// does the same on app start.
package com.android.deskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.deskclock.alarms.AlarmStateManager;

public class AlarmInitReceiver extends BroadcastReceiver {
    public static HostLoader loader;

    public static void fixAlarmInstances(Context context) {
        AlarmStateManager.fixAlarmInstances(context);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        final PendingResult result = goAsync();
        loader.whenLoaded(new Runnable() {
            @Override
            public void run() {
                fixAlarmInstances(context);
                result.finish();
            }
        });
    }
}
