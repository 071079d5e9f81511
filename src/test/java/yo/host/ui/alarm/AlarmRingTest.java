/*
 * Follows a daily alarm due five minutes ahead from its firing through snooze and dismiss, calling
 * AlarmStateManager directly. After the fire it checks that the instance is FIRED and that the
 * service notification's full-screen intent opens MainActivity with ACTION_ALARM_TRIGGERED and the
 * instance id. Snooze must land SNOOZE_MINUTES after the call and stop the service. Dismiss must
 * keep the alarm enabled and leave one AlarmManager entry exactly a day after the first trigger.
 */
package yo.host.ui.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.android.deskclock.alarms.AlarmService;
import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.provider.Alarm;
import com.android.deskclock.provider.AlarmInstance;

import java.util.Calendar;

import yo.activity.MainActivity;
import yo.host.HostTestSupport;

public class AlarmRingTest extends HostTestSupport {
    /** A one-time alarm's snooze and dismiss through the prompt: AlarmPromptTest. */
    @Test
    public void aRingingRepeatingAlarmOpensThePromptSnoozesByItsTimeAndDismissGoesToTheNextDay() throws Exception {
        writeOptions(new JSONObject());
        load();
        ContentResolver resolver = host.getContentResolver();
        // due before the snooze ends, so the dismissed snooze counts its next day from the alarm's time
        Alarm daily = AlarmTestSupport.saveAlarmIn(host, 5, Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
                Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY);
        // first is the trigger time before any snooze; the dismiss check adds one day to it.
        long first = AlarmTestSupport.nextScheduled(host).triggerAtTime;

        // it fires: the alarm service rings, its notification opens the main screen with the alarm action
        AlarmTestSupport.fireNext(host);
        waitUntil(() -> true);
        AlarmInstance instance = AlarmInstance.getInstances(resolver, null).get(0);
        assertEquals(AlarmInstance.STATE_FIRED, instance.state);
        Intent serviceIntent = AlarmTestSupport.startedAlarmService(host);
        assertTrue("the alarm service rings", serviceIntent != null);
        AlarmService service = Robolectric.buildService(AlarmService.class, serviceIntent).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(AlarmStateManager.ACTION_ALARM_TRIGGERED, open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // -1 is the default for a missing extra, so the check fails unless the instance id is
        // present.
        assertEquals(instance.id, open.getLongExtra(AlarmStateManager.EXTRA_INSTANCE_ID, -1));

        // snooze: rings again SNOOZE_MINUTES from now
        long before = System.currentTimeMillis();
        AlarmStateManager.snooze(host, instance.id);
        long at = AlarmTestSupport.nextScheduled(host).triggerAtTime;
        // The window brackets the snooze call: the lower bound uses the time read before it and
        // the upper bound the time read after it, so the window is as wide as the call took.
        assertTrue(at >= before + AlarmStateManager.SNOOZE_MINUTES * 60000L && at <= System.currentTimeMillis() + AlarmStateManager.SNOOZE_MINUTES * 60000L);
        assertEquals(AlarmInstance.STATE_SNOOZED, AlarmInstance.get(resolver, instance.id).state);
        // Either the service stopped itself or a stop was requested through the context; both
        // outcomes are accepted.
        assertTrue(shadowOf(service).isStoppedBySelf() || shadowOf(host).getNextStoppedService() != null);

        // dismiss of a repeating alarm: scheduled for its next day
        AlarmStateManager.dismiss(host, instance.id);
        assertTrue(Alarm.getAlarm(resolver, daily.id).enabled);
        Calendar next = Calendar.getInstance();
        // Adding to DAY_OF_YEAR keeps the wall-clock time across a daylight-saving change, which
        // adding 86400000 ms would not; for example, 07:05 today becomes 07:05 tomorrow.
        next.setTimeInMillis(first);
        next.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(next.getTimeInMillis(), AlarmTestSupport.nextScheduled(host).triggerAtTime);
        // Exactly one entry must remain, so the snooze's entry may not stay beside the next day's.
        assertEquals(1, AlarmTestSupport.alarmManager(host).getScheduledAlarms().size());
    }
}
