// Stand-in for the app's DeskClock fork (AOSP alarms.AlarmNotifications by its name, no artifact
// exists): setActivityClass(Class) sets the activity that alarm notifications open; firing(...) is
// the notification of a ringing alarm, which opens that activity with the app's
// ACTION_ALARM_TRIGGERED (full screen when the device is locked).
package com.android.deskclock.alarms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class AlarmNotifications {
    public static Class<?> activityClass;
    private static final String CHANNEL_ID = "alarm";

    public static void setActivityClass(Class<?> activity) {
        activityClass = activity;
    }

    static Notification firing(Context context, long instanceId) {
        Intent intent = new Intent(context, activityClass)
                .setAction(AlarmStateManager.ACTION_ALARM_TRIGGERED)
                .putExtra(AlarmStateManager.EXTRA_INSTANCE_ID, instanceId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent open = PendingIntent.getActivity(context, (int) instanceId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = context.getString(yo.app.R.string.alarm_notification_title);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .build();
    }
}
