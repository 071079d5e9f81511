/*
 * Opens the home location's current-weather settings, goes to its station list, waits for the four
 * rows from the local server, picks the second and passes its result back by hand. It then checks
 * the station and provider on the location's info and on a new weather request, and does the same
 * for a forecast provider picked in the forecast settings screen.
 */
package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import yo.app.R;
import yo.host.ui.ScreensTestSupport;
import yo.host.ui.location.properties.StationListActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * The weather sources of one location, as the location properties open them: the station list
 * lists the stations the server knows near the place, and the station picked (current weather) and
 * the forecast provider picked are saved to the location and asked for by its next downloads.
 */
public class LocationWeatherSourcesTest extends ScreensTestSupport {

    @Test
    public void stationAndForecastProviderAreSavedToTheLocation() throws Exception {
        loadWithHome();
        // Both screens learn which location to edit from the extra_location_id extra, here
        // Location.ID_HOME.
        Intent intent = new Intent(host, CurrentWeatherLocationSettingsActivity.class).putExtra("extra_location_id", Location.ID_HOME);
        Activity current = open(CurrentWeatherLocationSettingsActivity.class, intent).get();

        current.findViewById(R.id.station_property).performClick();
        Intent stationIntent = shadowOf(current).getNextStartedActivity();
        StationListActivity stations = open(StationListActivity.class, stationIntent).get();
        ListView list = stations.findViewById(R.id.station_list);
        // The station list fills from a download, so the test waits for its four rows before
        // touching them.
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("Airport " + home.stationName, ((TextView) row(list, 1).findViewById(R.id.title)).getText().toString());
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(stations).getResultCode());
        // The stations screen's result intent is passed on with the OK code, as the real return
        // would pass it.
        shadowOf(current).receiveResult(stationIntent, Activity.RESULT_OK, shadowOf(stations).getResultIntent());

        // resolveId turns Location.ID_HOME into the real id the info collection is keyed by.
        LocationInfo info = LocationInfoCollection.geti().get(locations.resolveId(Location.ID_HOME));
        assertEquals(home.icao, info.getStationInfo().getId());
        // Picking a station sets the location's current provider to metar.
        assertEquals("metar", info.getCurrentProviderId());
        assertEquals(home.icao, locations.createWeatherRequest(Location.ID_HOME, "current").getStationId());
        assertEquals(Activity.RESULT_OK, shadowOf(current).getResultCode());

        intent = new Intent(host, ForecastWeatherLocationSettingsActivity.class).putExtra("extra_location_id", Location.ID_HOME);
        Activity forecast = open(ForecastWeatherLocationSettingsActivity.class, intent).get();
        ListView providers = forecast.findViewById(R.id.provider_list);
        // getProviderIds(false) gives the order of the forecast list's rows, so the index of
        // foreca is its position.
        int foreca = WeatherProviderPicker.getProviderIds(false).indexOf("foreca");
        providers.performItemClick(row(providers, foreca), foreca, foreca);

        assertEquals(Activity.RESULT_OK, shadowOf(forecast).getResultCode());
        // The info object read earlier now carries the forecast pick.
        assertEquals("foreca", info.getForecastProviderId());
        assertEquals("foreca", locations.createWeatherRequest(Location.ID_HOME, "forecast").getProviderId());
    }
}
