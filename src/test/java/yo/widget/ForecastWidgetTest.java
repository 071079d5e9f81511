package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import localserver.LocalServer;
import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.widget.forecast.ForecastWidgetConfigurationActivity;
import yo.widget.forecast.ForecastWidgetProvider;

public class ForecastWidgetTest extends WidgetTestSupport {
    @Test
    public void forecastShowsTodayAndTheNextDays() throws Exception {
        loadWithHome();
        int id = addWidget(ForecastWidgetProvider.class, ForecastWidgetConfigurationActivity.class, R.layout.forecast_widget_layout);

        runWeatherJobs();
        waitUntil(() -> dayTemperature(id, 1).matches(".*\\d.*"));
        ViewGroup days = view(id).findViewById(R.id.forecast_row1);
        assertTrue(days.getChildCount() >= 2);
        LocationInfo info = LocationInfoCollection.geti().get(host.getModel().getLocationManager().resolveHomeId());
        assertEquals(info.formatTitle(), ((TextView) days.getChildAt(0).findViewById(R.id.location_name)).getText().toString());
        // tomorrow's cell shows the forecast for 15:00 local time
        long day = 24 * 3600000L, zone = (long) (info.getTimeZone() * 3600000);
        long tomorrow15 = ((System.currentTimeMillis() + zone) / day + 1) * day + 15 * 3600000L - zone;
        assertEquals(Math.round(LocalServer.temperature(home, tomorrow15)), number(dayTemperature(id, 1)));
        assertTrue(((ViewGroup) view(id).findViewById(R.id.timeBar_row)).getChildCount() >= 3);
    }

    private String dayTemperature(int id, int day) {
        ViewGroup days = view(id).findViewById(R.id.forecast_row1);
        if (days.getChildCount() <= day) return "";
        return ((TextView) days.getChildAt(day).findViewById(R.id.day_temperature)).getText().toString();
    }
}
