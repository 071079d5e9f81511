// Stand-in for the app's DeskClock fork (AOSP alarms.AlarmStateManager by its name, no artifact
// exists): the alarm engine. An enabled alarm has one instance at its next time, registered with
// AlarmManager; the broadcast to this receiver fires it (AlarmService rings and opens the app's
// alarm prompt), snooze moves it SNOOZE_MINUTES on, dismiss removes it and schedules the alarm's
// next day or, for a one-time alarm, disables it. Host keeps the loader, which defers alarm work
// until the host model (and so the alarm store) has loaded, the analytics sink and the debug flag.
package com.android.deskclock.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.android.deskclock.provider.Alarm;
import com.android.deskclock.provider.AlarmInstance;
import com.android.deskclock.AnalyticsSink;
import com.android.deskclock.HostLoader;

import java.util.Calendar;

public class AlarmStateManager extends BroadcastReceiver {
    public static HostLoader loader;
    public static AnalyticsSink analytics;
    public static boolean debugEnabled;

    public static final int SNOOZE_MINUTES = 10;
    /** A fired alarm left unanswered this long is silenced; the next app start or boot takes it as dismissed. */
    public static final long AUTO_SILENCE_MS = 10 * 60 * 1000L;
    public static final String ACTION_ALARM_TRIGGERED = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED";
    public static final String EXTRA_INSTANCE_ID = "com.android.deskclock.extra.INSTANCE_ID";
    private static final String ACTION_FIRE = "com.android.deskclock.action.FIRE";

    @Override
    public void onReceive(final Context context, Intent intent) {
        final long id = intent.getLongExtra(EXTRA_INSTANCE_ID, -1);
        final PendingResult result = goAsync();
        loader.whenLoaded(new Runnable() {
            @Override
            public void run() {
                fire(context, id);
                result.finish();
            }
        });
    }

    /** Adds or updates the alarm and schedules its next instance. */
    public static void saveAlarm(Context context, Alarm alarm) {
        if (alarm.id == -1) Alarm.addAlarm(context.getContentResolver(), alarm);
        else Alarm.updateAlarm(context.getContentResolver(), alarm);
        scheduleNext(context, alarm, System.currentTimeMillis());
    }

    public static void deleteAlarm(Context context, long alarmId) {
        removeInstances(context, alarmId);
        Alarm.deleteAlarm(context.getContentResolver(), alarmId);
    }

    /** Replaces the alarm's instances by one at its next time after the given one, if it is enabled. */
    private static void scheduleNext(Context context, Alarm alarm, long after) {
        removeInstances(context, alarm.id);
        if (!alarm.enabled) return;
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(after);
        AlarmInstance instance = new AlarmInstance(alarm.id, alarm.getNextAlarmTime(from).getTimeInMillis());
        AlarmInstance.add(context.getContentResolver(), instance);
        register(context, instance);
    }

    private static void removeInstances(Context context, long alarmId) {
        ContentResolver resolver = context.getContentResolver();
        for (AlarmInstance instance : AlarmInstance.getInstances(resolver, null)) {
            if (instance.alarmId != alarmId) continue;
            getAlarmManager(context).cancel(fireIntent(context, instance.id));
            AlarmInstance.delete(resolver, instance.id);
        }
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent fireIntent(Context context, long instanceId) {
        Intent intent = new Intent(context, AlarmStateManager.class).setAction(ACTION_FIRE).putExtra(EXTRA_INSTANCE_ID, instanceId);
        return PendingIntent.getBroadcast(context, (int) instanceId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void register(Context context, AlarmInstance instance) {
        AlarmManager manager = getAlarmManager(context);
        PendingIntent operation = fireIntent(context, instance.id);
        if (Build.VERSION.SDK_INT >= 21) {
            PendingIntent show = PendingIntent.getActivity(context, 0, new Intent(context, AlarmNotifications.activityClass), 0);
            manager.setAlarmClock(new AlarmManager.AlarmClockInfo(instance.time, show), operation);
        } else if (Build.VERSION.SDK_INT >= 19) {
            manager.setExact(AlarmManager.RTC_WAKEUP, instance.time, operation);
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, instance.time, operation);
        }
    }

    private static void fire(Context context, long instanceId) {
        AlarmInstance instance = AlarmInstance.get(context.getContentResolver(), instanceId);
        if (instance == null) return;
        instance.state = AlarmInstance.STATE_FIRED;
        AlarmInstance.update(context.getContentResolver(), instance);
        event("Fire");
        ContextCompat.startForegroundService(context, new Intent(context, AlarmService.class).putExtra(EXTRA_INSTANCE_ID, instanceId));
    }

    public static void snooze(Context context, long instanceId) {
        AlarmInstance instance = AlarmInstance.get(context.getContentResolver(), instanceId);
        if (instance == null) return;
        context.stopService(new Intent(context, AlarmService.class));
        instance.state = AlarmInstance.STATE_SNOOZED;
        instance.time = System.currentTimeMillis() + SNOOZE_MINUTES * 60 * 1000L;
        AlarmInstance.update(context.getContentResolver(), instance);
        register(context, instance);
        event("Snooze");
    }

    public static void dismiss(Context context, long instanceId) {
        AlarmInstance instance = AlarmInstance.get(context.getContentResolver(), instanceId);
        if (instance == null) return;
        context.stopService(new Intent(context, AlarmService.class));
        Alarm alarm = Alarm.getAlarm(context.getContentResolver(), instance.alarmId);
        if (!alarm.isRepeating()) {
            alarm.enabled = false;
            Alarm.updateAlarm(context.getContentResolver(), alarm);
        }
        // the next day is counted from the dismissed time, also when that is still to come
        scheduleNext(context, alarm, Math.max(System.currentTimeMillis(), instance.time));
        event("Dismiss");
    }

    /**
     * After boot or on app start: registers every waiting instance with AlarmManager again (one that
     * passed while the device was off rings at once); a fired one left unanswered is dismissed.
     */
    public static void fixAlarmInstances(Context context) {
        long now = System.currentTimeMillis();
        for (AlarmInstance instance : AlarmInstance.getInstances(context.getContentResolver(), null)) {
            if (instance.state != AlarmInstance.STATE_FIRED) register(context, instance);
            else if (instance.time + AUTO_SILENCE_MS < now) dismiss(context, instance.id);
        }
    }

    private static void event(String action) {
        if (analytics != null) analytics.sendEvent("Alarm", action, null);
    }
}
