/*
 * Builds a screen for the global current-weather provider, without a station row. WeatherManager
 * supplies both the default id and the selected id. The controller is reloaded only to give the
 * list a location for its previews and to save picks through onGlobalProviderSelected. The list is
 * disposed in onPreDestroy.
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
 * The global current-weather provider: a radio list with a live preview per provider. A choice
 * is saved at once; the empty id of the default row is saved as null.
 */
public class CurrentWeatherSettingsActivity extends BaseYoActivity {
    private ProviderListController providerList;

    public CurrentWeatherSettingsActivity() {
        super(Host.getInstance().loaderCallback);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.provider_settings_activity);
        setTitle(RsLocale.localize("Current weather"));
        final WeatherSettingsController settings = new WeatherSettingsController();
        settings.reload();
        providerList = new ProviderListController(this);
        providerList.setLocation(settings.getLocation());
        providerList.setCurrentProviderId(WeatherManager.geti().getDefaultProviderId("current"));
        providerList.setSelectedProviderId(WeatherManager.geti().getCurrentProviderId());
        providerList.bindView();
        providerList.changedSignal.addListener(new EventListener() {
            @Override
            public void onEvent(Event event) {
                String id = providerList.getSelectedProviderId();
                // The "current" key tells the controller which global provider slot to save, and
                // "" from the default row becomes null.
                settings.onGlobalProviderSelected("".equals(id) ? null : id, "current");
                setResult(RESULT_OK);
            }
        });
    }

    @Override
    protected void onPreDestroy() {
        providerList.dispose();
    }
}
