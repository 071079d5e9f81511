/*
 * Drives the alarm list the way a user does: it adds an alarm through the time picker and sets its
 * days in the days dialog. It then checks that the saved Alarm, its single AlarmInstance and the
 * AlarmManager entry agree. Finally it unchecks the row's enabled box and deletes the row,
 * checking that nothing stays scheduled and that the list empties. populateItems is called before
 * each row lookup so the unattached ListView has rows to find.
 */
package yo.host.ui.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import com.android.deskclock.provider.Alarm;
import com.android.deskclock.provider.AlarmInstance;

import java.util.Calendar;
import java.util.List;

import yo.app.R;
import yo.host.HostTestSupport;

public class AlarmListTest extends HostTestSupport {
    @Test
    public void anAlarmAddedForATimeAndDaysIsSavedAndScheduled() throws Exception {
        writeOptions(new JSONObject());
        load();
        AlarmListActivity activity = Robolectric.setupActivity(AlarmListActivity.class);

        activity.findViewById(R.id.alarm_add).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(7, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        ListView list = activity.findViewById(R.id.alarm_list);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.alarm_item_days).performClick();
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ensures the latest dialog is the days dialog and not the time picker shown before it.
        assertFalse(days instanceof TimePickerDialog);
        shadowOf(days).clickOnItem(1); // Monday
        shadowOf(days).clickOnItem(5); // Friday
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);

        List<Alarm> alarms = Alarm.getAlarms(host.getContentResolver());
        assertEquals(1, alarms.size());
        Alarm alarm = alarms.get(0);
        assertEquals(7, alarm.hour);
        assertEquals(30, alarm.minutes);
        assertTrue(alarm.isDayOn(Calendar.MONDAY) && alarm.isDayOn(Calendar.FRIDAY));
        // Calendar.MONDAY is 2 and FRIDAY is 6, so the mask is (1<<1)|(1<<5) = 2 + 32 = 34. The
        // message prints the actual value when it differs.
        assertEquals("days " + alarm.daysOfWeek, (1 << (Calendar.MONDAY - 1)) | (1 << (Calendar.FRIDAY - 1)), alarm.daysOfWeek);

        List<AlarmInstance> instances = AlarmInstance.getInstances(host.getContentResolver(), null);
        assertEquals(1, instances.size());
        Calendar time = instances.get(0).getAlarmTime();
        // The instance must sit at the alarm's next occurrence from now; the day check that
        // follows confirms that this falls on Monday or Friday.
        assertEquals(alarm.getNextAlarmTime(Calendar.getInstance()), time);
        int day = time.get(Calendar.DAY_OF_WEEK);
        assertTrue(day == Calendar.MONDAY || day == Calendar.FRIDAY);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = AlarmTestSupport.alarmManager(host).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The single AlarmManager entry must trigger exactly at the instance time.
        assertEquals(time.getTimeInMillis(), scheduled.get(0).triggerAtTime);

        // disabled: nothing rings; deleted: gone from the list
        shadowOf(list).populateItems();
        ((CheckBox) list.getChildAt(0).findViewById(R.id.alarm_item_enabled)).setChecked(false);
        // This is checked right after setChecked with no wait, so disabling must cancel the
        // AlarmManager entry synchronously.
        assertTrue(AlarmTestSupport.alarmManager(host).getScheduledAlarms().isEmpty());
        assertFalse(Alarm.getAlarms(host.getContentResolver()).get(0).enabled);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.alarm_item_delete).performClick();
        // Deletion is likewise checked with no wait, in the provider and then in the adapter.
        assertTrue(Alarm.getAlarms(host.getContentResolver()).isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }
}
