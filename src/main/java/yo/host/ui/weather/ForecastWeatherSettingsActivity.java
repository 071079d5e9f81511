/*
 * Shows the forecast providers as a radio list and saves the global forecast provider as soon as
 * the user picks one. The picker gets the location, the default forecast provider and the current
 * choice before init(). Its changed event writes the choice through a WeatherSettingsController,
 * and onPreDestroy disposes the picker.
 */
package yo.host.ui.weather;

import android.os.Bundle;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.lib.android.BaseYoActivity;
import yo.lib.model.weather.WeatherManager;

/**
 * The global forecast provider: a radio list of the forecast providers. A choice is saved at
 * once; the empty id of the default row is saved as null.
 */
public class ForecastWeatherSettingsActivity extends BaseYoActivity {
    private WeatherProviderPicker picker;

    public ForecastWeatherSettingsActivity() {
        super(Host.getInstance().loaderCallback);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.provider_settings_activity);
        setTitle(RsLocale.localize("Weather forecast"));
        final WeatherSettingsController settings = new WeatherSettingsController();
        // reload() runs before getLocation() so the picker gets the controller's freshly read
        // location.
        settings.reload();
        picker = new WeatherProviderPicker(this);
        picker.setLocation(settings.getLocation());
        picker.setDefaultProviderId(WeatherManager.geti().getDefaultProviderId("forecast"));
        picker.setSelectedProviderId(WeatherManager.geti().getForecastProviderId());
        picker.init();
        picker.changed.addListener(new EventListener() {
            @Override
            public void onEvent(Event event) {
                String id = picker.getSelectedProviderId();
                settings.onGlobalProviderSelected("".equals(id) ? null : id, "forecast");
                // RESULT_OK tells the caller the global provider was changed; without a pick the
                // result stays the default, RESULT_CANCELED.
                setResult(RESULT_OK);
            }
        });
    }

    @Override
    protected void onPreDestroy() {
        picker.dispose();
    }
}
