/*
 * Goes from the weather settings row to the current-weather provider list, waits for the METAR row
 * to show weather from the local server, picks Foreca and hands the OK result back to settings by
 * hand. It then checks the pick in the row summary, in WeatherManager and in options.json, and
 * runs a real download to see that the cache holds Foreca weather.
 */
package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import yo.app.R;
import yo.host.ui.ScreensTestSupport;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.lib.android.view.PropertyView;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.model.CurrentWeatherModel;

/**
 * The global current-weather source, opened from the weather settings (MainFragment request 12,
 * then request 1): the providers are listed
 * with their weather from the server; the one picked is saved and asked for by the next download.
 */
public class CurrentWeatherSettingsActivityTest extends ScreensTestSupport {

    @Test
    public void listsProvidersAndTheNextDownloadUsesThePickedOne() throws Exception {
        loadWithHome();
        WeatherSettingsActivity settings = open(WeatherSettingsActivity.class, new Intent(host, WeatherSettingsActivity.class)).get();
        PropertyView currentRow = settings.findViewById(R.id.current_provider_property);
        // Before any pick, the global current provider shown is METAR.
        assertEquals("METAR", currentRow.getSummary().getText().toString());
        currentRow.performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        Activity activity = open(CurrentWeatherSettingsActivity.class, started).get();
        ListView list = activity.findViewById(R.id.provider_list);
        // The list has one row more than WeatherManager.CURRENT_PROVIDERS.
        assertEquals(1 + WeatherManager.CURRENT_PROVIDERS.length, list.getAdapter().getCount());
        // List positions follow ProviderListController.getProviderIds, so an index found there is
        // the row to use.
        int metar = ProviderListController.getProviderIds().indexOf("metar");
        // Waits until the METAR row shows its temperature, which needs the weather from the
        // server.
        waitUntil(() -> row(list, metar).findViewById(R.id.temperature).getVisibility() == View.VISIBLE);

        int foreca = ProviderListController.getProviderIds().indexOf("foreca");
        list.performItemClick(row(list, foreca), foreca, foreca);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        shadowOf(settings).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals("Foreca", currentRow.getSummary().getText().toString());
        assertEquals("foreca", WeatherManager.geti().getCurrentProviderId());
        assertEquals("foreca", savedOptions("foreca").getJSONObject("weather").getString("currentProviderId"));
        // The request is made after the pick, so it must already name Foreca.
        WeatherRequest request = locations.createWeatherRequest(Location.ID_HOME, "current");
        assertEquals("foreca", request.getProviderId());
        WeatherLoadTask task = new WeatherLoadTask(request);
        task.start();
        // waitUntil keeps the looper running until the download task has finished.
        waitUntil(task::isFinished);
        CurrentWeatherModel model = (CurrentWeatherModel) WeatherManager.geti().getCache().getEntity(request, false).getWeatherModel();
        assertEquals("foreca", model.weather.providerId);
    }
}
