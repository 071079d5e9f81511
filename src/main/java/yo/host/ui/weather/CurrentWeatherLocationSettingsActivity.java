/*
 * Builds a screen for one location's current-weather source. WeatherSettingsController loads the
 * location, a PropertyView opens the station list under request 1, and ProviderListController
 * lists the providers. A provider pick or a returned station passes through the controller,
 * refreshes the station summary and sets RESULT_OK. initContent must run before anything else uses
 * settings, which is why onActivityResult checks it for null. The provider list is disposed in
 * onPreDestroy.
 */
package yo.host.ui.weather;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.lib.android.BaseYoActivity;
import yo.lib.android.view.PropertyView;
import yo.lib.model.location.StationInfo;

/**
 * The current-weather source of one location ("extra_location_id", else the selected location):
 * its own provider, or a weather station picked in StationListActivity. Choices are saved to the
 * location at once and reported with RESULT_OK.
 */
public class CurrentWeatherLocationSettingsActivity extends BaseYoActivity {
    private WeatherSettingsController settings;
    private ProviderListController providerList;
    private PropertyView stationView;

    public CurrentWeatherLocationSettingsActivity() {
        super(Host.getInstance().loaderCallback);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.provider_settings_activity);
        settings = new WeatherSettingsController();
        String locationId = getIntent().getStringExtra("extra_location_id");
        // Either reload or setLocationId must run before getLocation is called for the title.
        if (locationId == null) {
            settings.reload();
        } else {
            settings.setLocationId(locationId);
        }
        setTitle(settings.getLocation().getName() + " - " + RsLocale.localize("Current weather"));

        stationView = (PropertyView) findViewById(R.id.station_property);
        stationView.setVisibility(View.VISIBLE);
        stationView.setTitle(RsLocale.localize("Weather station"));
        stationView.setSummary(settings.getStationLabel());
        stationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.openStationList(CurrentWeatherLocationSettingsActivity.this, 1);
            }
        });

        providerList = new ProviderListController(this);
        providerList.setLocation(settings.getLocation());
        // The list is given the resolved default id for "current" as its current provider, and the
        // location's saved id as its selection.
        providerList.setCurrentProviderId(settings.resolveDefaultProviderId("current"));
        providerList.setSelectedProviderId(settings.getCurrentProviderId());
        providerList.bindView();
        providerList.changedSignal.addListener(new EventListener() {
            @Override
            public void onEvent(Event event) {
                String id = providerList.getSelectedProviderId();
                // The default row has the empty id, so "" is passed to the controller as null.
                settings.onCurrentProviderSelected("".equals(id) ? null : id, true);
                // The station summary is refreshed because a provider change can change the
                // station label.
                stationView.setSummary(settings.getStationLabel());
                setResult(RESULT_OK);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other requests, a cancel, missing data, or a call before initContent all go to super
        // unchanged.
        if (requestCode != 1 || resultCode != RESULT_OK || data == null || settings == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        String providerId = data.getStringExtra("extraProviderId");
        String json = data.getStringExtra("extraStationJson");
        // If no station JSON is returned, a null station is passed on with the provider id.
        StationInfo station = json == null ? null : StationInfo.fromJson(JsonUtil.parseObject(json));
        settings.onStationSelected(providerId, station, true);
        // The radio selection follows the station's provider, so the list matches what was saved.
        providerList.setSelectedProviderId(providerId);
        stationView.setSummary(settings.getStationLabel());
        setResult(RESULT_OK);
    }

    @Override
    protected void onPreDestroy() {
        providerList.dispose();
    }
}
