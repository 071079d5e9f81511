/*
 * Checks that an enabled alarm which AlarmManager has lost, as after a reboot, is scheduled again
 * at the same time once the boot-completed broadcast is sent.
 */
package yo.host.ui.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;

import yo.host.HostTestSupport;

public class AlarmBootTest extends HostTestSupport {
    @Test
    public void afterBootTheEnabledAlarmsAreScheduledAgain() throws Exception {
        writeOptions(new JSONObject());
        load();
        AlarmTestSupport.saveAlarmIn(host, 90, Calendar.MONDAY);
        // The alarm is 90 minutes ahead with Monday on; its trigger time is kept so it can be
        // compared with the rescheduled one.
        long at = AlarmTestSupport.nextScheduled(host).triggerAtTime;
        // a reboot: AlarmManager has forgotten the alarm
        ((AlarmManager) host.getSystemService(Context.ALARM_SERVICE)).cancel(AlarmTestSupport.nextScheduled(host).operation);
        assertNull(AlarmTestSupport.nextScheduled(host));

        host.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The reschedule is awaited rather than read at once, and the trigger time must then equal
        // the time before the cancel.
        waitUntil(() -> AlarmTestSupport.nextScheduled(host) != null);
        assertEquals(at, AlarmTestSupport.nextScheduled(host).triggerAtTime);
    }
}
