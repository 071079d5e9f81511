/*
 * Checks the full and small clock widgets. After loading a home place, the test saves an alarm two
 * hours ahead, registers a calendar activity and adds both widgets through WidgetTestSupport, then
 * reads their rendered views. Each widget must show the server temperature, a weather icon and a
 * clock in the home time zone. A GMT correction must shift that zone, and taps on the full clock's
 * parts must start the expected intents.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.TextClock;

import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.provider.Alarm;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

import rs.lib.time.TimeUtils;
import yo.app.R;
import yo.lib.model.location.LocationInfoCollection;
import yo.widget.clock.ClockSmallWidgetConfigurationActivity;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetConfigurationActivity;
import yo.widget.clock.ClockWidgetProvider;

public class ClockWidgetsTest extends WidgetTestSupport {
    @Test
    public void clockWidgetsShowTheClockOfTheHomeZoneAndItsTemperatureAndTheirTapsOpenTheirScreens() throws Exception {
        loadWithHome();
        // An alarm two hours from now gives the full clock something to show in its alarm row,
        // which is awaited before the taps below.
        Calendar alarm = Calendar.getInstance();
        alarm.add(Calendar.HOUR_OF_DAY, 2);
        AlarmStateManager.saveAlarm(host, new Alarm(alarm.get(Calendar.HOUR_OF_DAY), alarm.get(Calendar.MINUTE)));
        ComponentName calendar = new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity");
        // The calendar activity is registered in the shadow package manager so the date tap has a
        // component to resolve to; the tap is then expected to target exactly this component.
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(calendar);
        int clock = addWidget(ClockWidgetProvider.class, ClockWidgetConfigurationActivity.class, R.layout.clock_widget_layout);
        int small = addWidget(ClockSmallWidgetProvider.class, ClockSmallWidgetConfigurationActivity.class, R.layout.clock_small_extended_widget_layout);

        // The home's time zone is a float number of hours, while the clock reports a raw offset in
        // milliseconds: a zone of 5.5 gives 5.5 × 3600000 = 19800000.
        float zone = LocationInfoCollection.geti().get(host.getModel().getLocationManager().resolveHomeId()).getTimeZone();
        for (int id : new int[]{clock, small}) {
            assertEquals(serverTemperature(), number(waitForTemperature(id, R.id.temperature)));
            assertEquals(View.VISIBLE, view(id).findViewById(R.id.weather_icon).getVisibility());
            TextClock time = view(id).findViewById(R.id.clock);
            assertEquals(Math.round(zone * 3600000), TimeZone.getTimeZone(time.getTimeZone()).getRawOffset());
            // the launcher has given no size yet
            assertTrue(time.getTextSize() > 0);
        }
        // the server found the device clock half an hour fast: the clock shows the home zone less 30 min
        TimeUtils.setGmtCorrectionMinutes(-30);
        new ClockWidgetProvider().onUpdate(host, AppWidgetManager.getInstance(host), new int[]{clock});
        waitUntil(() -> true);
        TextClock time = view(clock).findViewById(R.id.clock);
        // With a correction of minus 30 minutes, the expected offset is the zone less half an
        // hour: for a zone of 1 hour, 0.5 × 3600000 = 1800000 ms.
        assertEquals(Math.round((zone - 0.5f) * 3600000), TimeZone.getTimeZone(time.getTimeZone()).getRawOffset());

        // The full clock's taps: time and alarm row open the system's alarm list, date the calendar, gear the configuration.
        waitUntil(() -> view(clock).findViewById(R.id.alarm_container).getVisibility() == View.VISIBLE);
        while (shadowOf(host).getNextStartedActivity() != null) ;
        // The loop above drains the intents started so far, so each tap reads only the intent that
        // it started itself.
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, tap(clock, R.id.time).getAction());
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, tap(clock, R.id.alarm_container).getAction());
        assertEquals(calendar, tap(clock, R.id.date).getComponent());
        // The gear opens the configuration screen for this widget id and marks the widget as an
        // existing one; since the default passed for "extra_new_widget" is true, a missing extra
        // would fail the check.
        Intent gear = tap(clock, R.id.btn_configuration);
        assertEquals(ClockWidgetConfigurationActivity.class.getName(), gear.getComponent().getClassName());
        assertEquals(clock, gear.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertFalse(gear.getBooleanExtra("extra_new_widget", true));
    }

    /**
     * Clicks a view of the rendered widget, lets pending work run, and returns the next intent the
     * app started, or null if none was started.
     */
    private Intent tap(int widgetId, int viewId) {
        view(widgetId).findViewById(viewId).performClick();
        waitUntil(() -> true);
        return shadowOf(host).getNextStartedActivity();
    }
}
