package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;

import yo.app.R;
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
        assertEquals(serverTemperature(), number(dayTemperature(id, 0)));
        assertTrue(((ViewGroup) view(id).findViewById(R.id.timeBar_row)).getChildCount() >= 3);
    }

    private String dayTemperature(int id, int day) {
        ViewGroup days = view(id).findViewById(R.id.forecast_row1);
        if (days.getChildCount() <= day) return "";
        return ((android.widget.TextView) days.getChildAt(day).findViewById(R.id.day_temperature)).getText().toString();
    }
}
