/*
 * Checks the forecast widget with a home place: the day row must show the place title and
 * tomorrow's temperature at 15:00 local time, and the hourly bar must have cells. The test then
 * sets the clock back a day with a GMT override, moves the home, and checks how the time bar fills
 * the cells before the current hour. The override is reset after each test so that it does not
 * leak into other tests.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;

import localserver.LocalServer;
import rs.lib.time.TimeUtils;
import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.widget.forecast.ForecastWidgetConfigurationActivity;
import yo.widget.forecast.ForecastWidgetProvider;

public class ForecastWidgetTest extends WidgetTestSupport {
    @After
    public void tearDown() {
        TimeUtils.setOverrideGmt(0);
    }

    @Test
    public void forecastShowsTodayAndTheNextDays() throws Exception {
        loadWithHome();
        int id = addWidget(ForecastWidgetProvider.class, ForecastWidgetConfigurationActivity.class, R.layout.forecast_widget_layout);

        runWeatherJobs();
        // The wait ends only when tomorrow's cell holds a digit, that is, once the forecast itself
        // has arrived and not merely the layout.
        waitUntil(() -> dayTemperature(id, 1).matches(".*\\d.*"));
        ViewGroup days = view(id).findViewById(R.id.forecast_row1);
        assertTrue(days.getChildCount() >= 2);
        LocationInfo info = LocationInfoCollection.geti().get(host.getModel().getLocationManager().resolveHomeId());
        assertEquals(info.formatTitle(), ((TextView) days.getChildAt(0).findViewById(R.id.location_name)).getText().toString());
        // tomorrow's cell shows the forecast for 15:00 local time
        long day = 24 * 3600000L, zone = (long) (info.getTimeZone() * 3600000);
        // Takes local midnight of tomorrow, adds 15 hours and converts back to UTC: with a zone of
        // 1 hour and the time now 10:00 UTC, local time is 11:00, so the result is 14:00 UTC
        // tomorrow.
        long tomorrow15 = ((System.currentTimeMillis() + zone) / day + 1) * day + 15 * 3600000L - zone;
        assertEquals(Math.round(LocalServer.temperature(home, tomorrow15)), number(dayTemperature(id, 1)));
        assertTrue(((ViewGroup) view(id).findViewById(R.id.timeBar_row)).getChildCount() >= 3);

        // the home moves to Mumbai with the clock at 06:50 UTC the day before (12:20 there; set back,
        // so the weather just downloaded stays fresh), a date other than the one the widget's time
        // bar has seen: the bar shows the now cell with the current temperature, blanks before it
        TimeUtils.setOverrideGmt((System.currentTimeMillis() / day - 1) * day + (6 * 60 + 50) * 60000L);
        setHome(LocalServer.getPlaces().stream().filter(p -> p.id.equals("1275339")).findFirst().get());
        runWeatherJobs();
        String mumbai = LocationInfoCollection.geti().get("gn:1275339").formatTitle();
        waitUntil(() -> mumbai.equals(((TextView) ((ViewGroup) view(id).findViewById(R.id.forecast_row1)).getChildAt(0).findViewById(R.id.location_name)).getText().toString()));
        ViewGroup bar = view(id).findViewById(R.id.timeBar_row);
        // The bar's cells span 25 hours, so the index of the now cell is the local time as a
        // fraction of 25, times the cell count: 12:20 with 25 cells gives 12.33, which truncates
        // to 12.
        int now = (int) ((12 + 20 / 60f) / 25 * bar.getChildCount());
        for (int i = 0; i <= now; i++) {
            // Every cell before the now cell must be empty, and the now cell itself must show the
            // dot.
            assertEquals(i < now ? "" : "●", ((TextView) bar.getChildAt(i).findViewById(R.id.time)).getText().toString());
        }
        // The now cell's temperature must equal the server's current temperature for the new home.
        assertEquals(serverTemperature(home), number(((TextView) bar.getChildAt(now).findViewById(R.id.t)).getText().toString()));
    }

    /**
     * Returns an empty string while the row has no cell for that day yet, so the wait above keeps
     * polling instead of failing.
     */
    private String dayTemperature(int id, int day) {
        ViewGroup days = view(id).findViewById(R.id.forecast_row1);
        if (days.getChildCount() <= day) return "";
        return ((TextView) days.getChildAt(day).findViewById(R.id.day_temperature)).getText().toString();
    }
}
