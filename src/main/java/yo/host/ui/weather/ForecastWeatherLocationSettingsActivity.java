/*
 * Builds a screen for one location's forecast provider, using WeatherProviderPicker instead of a
 * provider list. The location comes from "extra_location_id", or from reload when that extra is
 * missing. A pick is saved through onForecastProviderSelected and reported with RESULT_OK, and the
 * picker is disposed in onPreDestroy.
 */
package yo.host.ui.weather;

import android.os.Bundle;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.lib.android.BaseYoActivity;

/**
 * The forecast provider of one location ("extra_location_id", else the selected location). A
 * choice is saved to the location at once and reported with RESULT_OK.
 */
public class ForecastWeatherLocationSettingsActivity extends BaseYoActivity {
    private WeatherProviderPicker picker;

    public ForecastWeatherLocationSettingsActivity() {
        super(Host.getInstance().loaderCallback);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.provider_settings_activity);
        final WeatherSettingsController settings = new WeatherSettingsController();
        String locationId = getIntent().getStringExtra("extra_location_id");
        if (locationId == null) {
            settings.reload();
        } else {
            settings.setLocationId(locationId);
        }
        setTitle(settings.getLocation().getName() + " - " + RsLocale.localize("Weather forecast"));
        picker = new WeatherProviderPicker(this);
        picker.setLocation(settings.getLocation());
        // The default row shows the resolved "forecast" default, and the selection is the
        // location's own saved forecast id.
        picker.setDefaultProviderId(settings.resolveDefaultProviderId("forecast"));
        picker.setSelectedProviderId(settings.getForecastProviderId());
        // The location and both ids are set before init, and the change listener is added only
        // afterwards.
        picker.init();
        picker.changed.addListener(new EventListener() {
            @Override
            public void onEvent(Event event) {
                String id = picker.getSelectedProviderId();
                // The empty id of the default row is saved as null.
                settings.onForecastProviderSelected("".equals(id) ? null : id, true);
                setResult(RESULT_OK);
            }
        });
    }

    @Override
    protected void onPreDestroy() {
        picker.dispose();
    }
}
