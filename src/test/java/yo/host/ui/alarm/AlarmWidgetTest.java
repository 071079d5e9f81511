/*
 * Adds a clock widget for a home location and checks its alarm row. The row is hidden while there
 * is no alarm, and once an alarm two hours ahead is saved it shows that alarm's day and time. The
 * expected text comes from the locale's best pattern for a weekday, hour and minute skeleton, in
 * 24-hour form or with AM/PM as the device setting gives.
 */
package yo.host.ui.alarm;

import static org.junit.Assert.assertEquals;

import android.text.format.DateFormat;
import android.view.View;

import org.junit.Test;

import com.android.deskclock.provider.Alarm;

import java.util.Calendar;
import java.util.Locale;

import yo.app.R;
import yo.widget.WidgetTestSupport;
import yo.widget.clock.ClockWidgetConfigurationActivity;
import yo.widget.clock.ClockWidgetProvider;

public class AlarmWidgetTest extends WidgetTestSupport {
    @Test
    public void theClockWidgetShowsTheNextAlarm() throws Exception {
        loadWithHome();
        int clock = addWidget(ClockWidgetProvider.class, ClockWidgetConfigurationActivity.class, R.layout.clock_widget_layout);
        waitUntil(() -> view(clock) != null);
        assertEquals(View.GONE, view(clock).findViewById(R.id.alarm_container).getVisibility());

        Alarm alarm = AlarmTestSupport.saveAlarmIn(host, 120);
        Calendar time = alarm.getNextAlarmTime(Calendar.getInstance());
        // EE is the abbreviated weekday; H runs 0 to 23, while h runs 1 to 12 with a as the AM/PM
        // marker.
        String skeleton = DateFormat.is24HourFormat(host) ? "EE H:mm" : "EE h:mm a";
        String expected = DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton), time).toString();
        // The widget updates later, so the text is read only after the row becomes visible.
        waitUntil(() -> view(clock).findViewById(R.id.alarm_container).getVisibility() == View.VISIBLE);
        assertEquals(expected, text(clock, R.id.alarm_time));
    }
}
