package yo.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextClock;

import java.util.TimeZone;

import org.junit.Test;

import yo.app.R;
import yo.lib.model.location.LocationInfoCollection;
import yo.widget.clock.ClockSmallWidgetConfigurationActivity;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetConfigurationActivity;
import yo.widget.clock.ClockWidgetProvider;

public class ClockWidgetsTest extends WidgetTestSupport {
    @Test
    public void clockWidgetsShowTheClockOfTheHomeZoneAndItsTemperature() throws Exception {
        loadWithHome();
        int clock = addWidget(ClockWidgetProvider.class, ClockWidgetConfigurationActivity.class, R.layout.clock_widget_layout);
        int small = addWidget(ClockSmallWidgetProvider.class, ClockSmallWidgetConfigurationActivity.class, R.layout.clock_small_extended_widget_layout);

        float zone = LocationInfoCollection.geti().get(host.getModel().getLocationManager().resolveHomeId()).getTimeZone();
        for (int id : new int[]{clock, small}) {
            assertEquals(serverTemperature(), number(waitForTemperature(id, R.id.temperature)));
            assertEquals(View.VISIBLE, view(id).findViewById(R.id.weather_icon).getVisibility());
            TextClock time = view(id).findViewById(R.id.clock);
            assertEquals(Math.round(zone * 3600000), TimeZone.getTimeZone(time.getTimeZone()).getRawOffset());
        }
    }
}
