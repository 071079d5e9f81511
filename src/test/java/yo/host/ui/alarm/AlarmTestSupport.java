/*
 * Static helpers the alarm tests share, working over Robolectric's shadow AlarmManager. They read
 * what is scheduled, fire the earliest entry by sending its PendingIntent, save an alarm a number
 * of minutes ahead, and find the intent that started the alarm service. startedAlarmService
 * removes intents from the application's started-service queue, so a later call sees only intents
 * started after the one it returned.
 */
package yo.host.ui.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.shadows.ShadowAlarmManager;

import com.android.deskclock.alarms.AlarmService;
import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.provider.Alarm;

import java.util.Calendar;

/**
 * What the alarm tests share: the alarms AlarmManager holds, and the firing of one as AlarmManager
 * does it (the broadcast of its PendingIntent).
 */
final class AlarmTestSupport {
    private AlarmTestSupport() {
    }

    static ShadowAlarmManager alarmManager(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    static ShadowAlarmManager.ScheduledAlarm nextScheduled(Context context) {
        // Returns null when nothing is scheduled; peeking does not remove the entry.
        return alarmManager(context).peekNextScheduledAlarm();
    }

    /** Sends the PendingIntent of the next scheduled alarm, as AlarmManager does at its time. */
    static void fireNext(Context context) throws Exception {
        // Fails with a NullPointerException when nothing is scheduled; fireNext itself does not
        // remove the entry it sends.
        nextScheduled(context).operation.send();
    }

    /** A saved alarm at the time the given minutes from now. */
    static Alarm saveAlarmIn(Context context, int minutes, int... days) {
        Calendar time = Calendar.getInstance();
        // Only the hour and minute are kept, so seconds are dropped: 10:15:40 plus 30 gives 10:45,
        // and 23:50 plus 30 gives 00:20.
        time.add(Calendar.MINUTE, minutes);
        Alarm alarm = new Alarm(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        // With no days given, none are set on the alarm.
        for (int day : days) alarm.setDayOn(day, true);
        AlarmStateManager.saveAlarm(context, alarm);
        return alarm;
    }

    /** The intent that started the alarm service (other services of the app are passed over). */
    static Intent startedAlarmService(Context context) {
        Intent intent;
        do {
            // Each pass removes the next intent from the queue; the result is null when the queue
            // runs out without an alarm-service intent.
            intent = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedService();
        } while (intent != null && !AlarmService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }
}
