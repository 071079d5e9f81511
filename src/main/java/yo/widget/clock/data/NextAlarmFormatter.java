/*
 * Reads every alarm instance from the deskclock provider, picks the earliest and formats its time
 * as a weekday plus hour and minute. The format follows the device's 12- or 24-hour setting.
 * getNextAlarmText returns null when the query gives null or an empty list, which the clock
 * builder treats as no alarm.
 */
package yo.widget.clock.data;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Formats the time of the nearest alarm from the deskclock provider.
 */
public class NextAlarmFormatter {
    @Nullable
    public static String getNextAlarmText(Context context) {
        ContentResolver resolver = context.getContentResolver();

        // Pick the earliest of all alarms
        String where = null;
        String selectionArgs = null;
        // Null selection and arguments pass no filter, so every stored instance is returned.
        List<com.android.deskclock.provider.AlarmInstance> alarms = com.android.deskclock.provider.AlarmInstance.getInstances(resolver, where, selectionArgs);
        if (alarms == null || alarms.isEmpty()) {
            return null;
        }

        com.android.deskclock.provider.AlarmInstance soonestAlarm = null;
        // A linear scan keeps the instance with the earliest alarm time; on equal times the
        // earlier list entry wins, because before() is strict.
        for (com.android.deskclock.provider.AlarmInstance alarm : alarms) {
            if (soonestAlarm == null) {
                soonestAlarm = alarm;
            } else {
                Calendar soonestAlarmTime = soonestAlarm.getAlarmTime();
                Calendar alarmTime = alarm.getAlarmTime();
                if (alarmTime.before(soonestAlarmTime)) {
                    soonestAlarm = alarm;
                }
            }
        }

        String timeString = null;
        if (soonestAlarm != null) {
            long alarmTime = soonestAlarm.getAlarmTime().getTimeInMillis();
            timeString = formatAlarmTime(context, alarmTime);
        }

        return timeString;
    }

    private static String formatAlarmTime(Context context, long alarmTime) {
        String skeleton;

        // getBestDateTimePattern is used only from API 18. Older versions use fixed patterns, and
        // the 24-hour branch uses "k", so it shows a 24-hour hour.
        if (Build.VERSION.SDK_INT < 18) { // pre Android 4.3
            if (DateFormat.is24HourFormat(context)) {
                skeleton = "EE k:mm";
            } else {
                skeleton = "EE h:mm a";
            }
            return DateFormat.format(skeleton, new Date(alarmTime)).toString();
        }

        // From API 18 the skeleton is localized for the default locale: H gives a 0-23 hour, while
        // h with a gives 12-hour time with a marker.
        if (DateFormat.is24HourFormat(context)) {
            skeleton = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE H:mm");
        } else {
            skeleton = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE h:mm a");
        }

        return DateFormat.format(skeleton, new Date(alarmTime)).toString();
    }
}
