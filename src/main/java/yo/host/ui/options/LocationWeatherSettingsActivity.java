/*
 * Shows the current weather and forecast provider choices for one location, taking the location
 * name and provider labels from a WeatherSettingsController. Each row opens its own settings
 * activity for a result, with request code 1 or 2. When that activity returns, the rows are
 * rebound so their summaries show fresh labels. The toolbar's navigation button acts as back.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.weather.CurrentWeatherLocationSettingsActivity;
import yo.host.ui.weather.ForecastWeatherLocationSettingsActivity;
import yo.host.ui.weather.WeatherSettingsController;
import yo.lib.android.BaseYoActivity;
import yo.lib.android.view.PropertyView;
import rs.lib.locale.RsLocale;

public class LocationWeatherSettingsActivity extends BaseYoActivity {
    private WeatherSettingsController weatherSettings;

    public LocationWeatherSettingsActivity() {
        super(Host.getInstance().loaderCallback);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.location_weather_settings_activity);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // reload runs before the location name and provider labels are read, since the title and
        // both binds below depend on it.
        weatherSettings = new WeatherSettingsController();
        weatherSettings.reload();

        setTitle(weatherSettings.getLocation().getName());

        bindCurrentProvider();
        bindForecastProvider();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before the content is ready are ignored, because the binds need
        // weatherSettings and the property views.
        if (!isContentReady()) return;

        // Returning from the current weather screen (code 1) rebinds both rows, and returning from
        // the forecast screen (code 2) rebinds only the forecast row. The resultCode is ignored,
        // and any other code goes to the base class.
        if (requestCode == 1) {
            bindCurrentProvider();
            bindForecastProvider();
        } else if (requestCode == 2) {
            bindForecastProvider();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each bind sets a new click listener and reads the summary from weatherSettings as it stands,
     * without calling reload again.
     */
    private void bindCurrentProvider() {
        final PropertyView currentProvider = (PropertyView)findViewById(R.id.current_provider_property);

        currentProvider.setTitle(RsLocale.localize("Current weather"));
        currentProvider.setSummary(weatherSettings.getCurrentProviderLabel());
        currentProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(LocationWeatherSettingsActivity.this
                        , CurrentWeatherLocationSettingsActivity.class),
                        1);
            }
        });
    }

    private void bindForecastProvider() {
        final PropertyView forecastProvider = (PropertyView)findViewById(R.id.forecast_provider_property);

        forecastProvider.setTitle(RsLocale.localize("Weather forecast"));
        forecastProvider.setSummary(weatherSettings.getForecastProviderLabel());
        forecastProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(LocationWeatherSettingsActivity.this
                        , ForecastWeatherLocationSettingsActivity.class),
                        2);
            }
        });
    }
}
