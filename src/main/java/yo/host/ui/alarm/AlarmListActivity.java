/*
 * Lists, adds, edits and deletes deskclock alarms. Every change goes through AlarmStateManager and
 * is followed by reload(), which refetches all alarms from the content resolver, so the list
 * always shows the provider's state rather than edited objects. Rows are bound by bindItem, where
 * the time opens pickTime, the days open pickDays, the checkbox toggles enabled and delete removes
 * the alarm by id. A new alarm is only created in memory and saved once a time is set.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.provider.Alarm;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;

import yo.app.R;

/**
 * The alarm clock the landscape's clock opens: lists the alarms of the deskclock provider; an alarm is
 * added for a picked time, its time and repeat days are edited, it is enabled, disabled or deleted.
 * Every change is saved and rescheduled through AlarmStateManager.
 */
public class AlarmListActivity extends Activity {
    private ArrayAdapter<Alarm> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_list_activity);
        adapter = new ArrayAdapter<Alarm>(this, R.layout.alarm_list_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused and fully rebound, so every listener is replaced for
                // the row's current alarm.
                View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.alarm_list_item, parent, false);
                bindItem(view, getItem(position));
                return view;
            }
        };
        ((ListView) findViewById(R.id.alarm_list)).setAdapter(adapter);
        findViewById(R.id.alarm_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                // The new alarm starts at the current hour and minute and is not saved unless the
                // picker is confirmed, so cancelling adds nothing.
                pickTime(new Alarm(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)));
            }
        });
        reload();
    }

    private void reload() {
        List<Alarm> alarms = Alarm.getAlarms(getContentResolver());
        // Clearing first avoids duplicates, because the whole provider list is added back each
        // time.
        adapter.clear();
        adapter.addAll(alarms);
    }

    private void save(Alarm alarm) {
        AlarmStateManager.saveAlarm(this, alarm);
        reload();
    }

    private void bindItem(View view, final Alarm alarm) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, alarm.hour);
        time.set(Calendar.MINUTE, alarm.minutes);
        TextView timeView = (TextView) view.findViewById(R.id.alarm_item_time);
        timeView.setText(DateFormat.getTimeFormat(this).format(time.getTime()));
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(alarm);
            }
        });
        TextView daysView = (TextView) view.findViewById(R.id.alarm_item_days);
        daysView.setText(formatDays(alarm));
        daysView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDays(alarm);
            }
        });
        CheckBox enabledView = (CheckBox) view.findViewById(R.id.alarm_item_enabled);
        // The old listener is removed before setChecked. Otherwise rebinding a recycled row would
        // fire the previous alarm's listener and save a wrong enabled state.
        enabledView.setOnCheckedChangeListener(null);
        enabledView.setChecked(alarm.enabled);
        enabledView.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton button, boolean checked) {
                alarm.enabled = checked;
                save(alarm);
            }
        });
        view.findViewById(R.id.alarm_item_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmStateManager.deleteAlarm(AlarmListActivity.this, alarm.id);
                reload();
            }
        });
    }

    private String formatDays(Alarm alarm) {
        // A non-repeating alarm shows the alarm_once string instead of day names.
        if (!alarm.isRepeating()) return getString(R.string.alarm_once);
        // DateFormatSymbols weekday arrays are indexed by the Calendar day constants from SUNDAY
        // (1) to SATURDAY (7), so names[day] matches the loop variable directly.
        String[] names = new DateFormatSymbols().getShortWeekdays();
        StringBuilder text = new StringBuilder();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            if (!alarm.isDayOn(day)) continue;
            // For example, with Monday and Friday on, an English locale gives "Mon, Fri".
            if (text.length() > 0) text.append(", ");
            text.append(names[day]);
        }
        return text.toString();
    }

    private void pickTime(final Alarm alarm) {
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                alarm.hour = hourOfDay;
                alarm.minutes = minute;
                // Setting a time always enables the alarm, including when an existing alarm's time
                // is edited.
                alarm.enabled = true;
                save(alarm);
            }
        }, alarm.hour, alarm.minutes, DateFormat.is24HourFormat(this)).show();
    }

    private void pickDays(final Alarm alarm) {
        String[] names = new DateFormatSymbols().getWeekdays();
        String[] items = new String[7];
        final boolean[] checked = new boolean[7];
        for (int i = 0; i < 7; i++) {
            // Position i in both arrays stands for day Calendar.SUNDAY + i, so tapping position 1
            // toggles Monday.
            items[i] = names[Calendar.SUNDAY + i];
            checked[i] = alarm.isDayOn(Calendar.SUNDAY + i);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.alarm_repeat)
                .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Taps only change the local array, so Cancel discards them and the alarm
                        // stays untouched.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK writes all seven days back, each one either on or off, and then saves
                        // once.
                        for (int i = 0; i < 7; i++) alarm.setDayOn(Calendar.SUNDAY + i, checked[i]);
                        save(alarm);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
