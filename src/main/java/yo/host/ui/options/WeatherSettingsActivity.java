/*
 * Screen that shows the current-weather, forecast and location weather provider rows plus three
 * parameter switches. Each row opens a sub-screen with request code 1, 2 or 3. Results go through
 * handleRequestResult, which reapplies controller changes and redraws the affected rows. A result
 * that arrives before initContent has built the controller is parked in pendingRequestCode and
 * replayed at the end of initContent. The switches are checked and disabled only while foreca
 * serves both globally and for the location; toggling one asks the user to switch to foreca, which
 * can lead to a second question about the location's own providers.
 */
package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.host.ui.weather.ForecastWeatherSettingsActivity;
import yo.host.ui.weather.WeatherSettingsController;
import yo.lib.android.BaseYoActivity;
import yo.lib.android.view.PropertyView;
import yo.lib.android.view.YoSwitch;
import yo.lib.model.weather.WeatherManager;

public class WeatherSettingsActivity extends BaseYoActivity {

    private WeatherSettingsController weatherSettings;

    /**
     * -1 means no result is waiting; any other value is a request code received while
     * weatherSettings was still null.
     */
    private int pendingRequestCode = -1;

    public WeatherSettingsActivity() {
        super(Host.getInstance().loaderCallback);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.weather_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(RsLocale.localize("Weather"));

        // The controller is created and reloaded before the setup calls because
        // setupLocationProvider and the switches read its location and provider ids.
        weatherSettings = new WeatherSettingsController();
        weatherSettings.reload();
        ((TextView) findViewById(R.id.default_label)).setText(RsLocale.localize("Default"));
        setupCurrentProvider();
        setupForecastProvider();
        setupLocationProvider();
        setupWeatherSwitches();

        // Replays a result that onActivityResult received before the controller existed, now that
        // all rows are built.
        if (pendingRequestCode != -1) {
            handleRequestResult(pendingRequestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing is done while canFinish() returns false.
        if (!canFinish()) return;
        // A result can arrive before initContent has run; it is stored so initContent can handle
        // it once the controller exists.
        if (weatherSettings == null) {
            pendingRequestCode = requestCode;
            return;
        }

        handleRequestResult(requestCode);
    }

    /**
     * Code 1 (current provider screen) redraws both provider rows and the switches, code 2
     * (forecast) the forecast row and switches, code 3 (location screen) only the switches. Codes
     * 1 and 2 also apply the controller's changes first. Any other code returns before the
     * location row is refreshed.
     */
    private void handleRequestResult(int requestCode) {
        if (requestCode == 1) {
            weatherSettings.applyChanges();
            setupCurrentProvider();
            setupForecastProvider();
            setupWeatherSwitches();
        }
        else if (requestCode == 2) {
            weatherSettings.applyChanges();
            setupForecastProvider();
            setupWeatherSwitches();
        } else if (requestCode == 3) {
            setupWeatherSwitches();
        } else {
            return;
        }

        // Reached only for codes 1 to 3, so the location row is redrawn after every handled
        // result.
        setupLocationProvider();
    }

    private void setupCurrentProvider() {
        PropertyView view = (PropertyView) findViewById(R.id.current_provider_property);
        view.setTitle(RsLocale.localize("Current weather"));
        // The resolved id goes through describeProvider, so a null id shows as the localized
        // Default label.
        view.setSummary(describeProvider("current", WeatherManager.geti().resolveCurrentProviderId()));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(WeatherSettingsActivity.this, CurrentWeatherSettingsActivity.class), 1);
            }
        });
    }

    private void setupForecastProvider() {
        PropertyView view = (PropertyView) findViewById(R.id.forecast_provider_property);
        view.setTitle(RsLocale.localize("Weather forecast"));
        view.setSummary(describeProvider("forecast", WeatherManager.geti().resolveForecastProviderId()));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(WeatherSettingsActivity.this, ForecastWeatherSettingsActivity.class), 2);
            }
        });
    }

    private void setupLocationProvider() {
        PropertyView view = (PropertyView) findViewById(R.id.location_provider_property);
        view.setTitle(weatherSettings.getLocation().getName());
        view.setSummary(weatherSettings.getSummary());
        // Limits the location summary to three lines in the row.
        view.getSummary().setMaxLines(3);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(WeatherSettingsActivity.this, LocationWeatherSettingsActivity.class), 3);
            }
        });
    }

    /**
     * Returns the localized Default label when providerId is null, otherwise the provider's
     * display name from WeatherManager.
     */
    private String describeProvider(String type, String providerId) {
        if (CoreUtil.equalsNullSafe(providerId, null)) {
            return RsLocale.localize("Default");
        } else {
            return WeatherManager.getProviderName(providerId);
        }
    }

    /**
     Checks whether the location's own weather provider settings prevent the foreca provider.

     If so, asks the user whether foreca should be used for the location.
     */
    private void validateProviders() {
        String currentProviderId = weatherSettings.getCurrentProviderId();
        String forecastProviderId = weatherSettings.getForecastProviderId();
        boolean conflict = false;

        // A null per-location id counts as no override. A conflict is a non-null forecast id other
        // than foreca or a non-null current id outside the foreca family (&& binds before ||).
        // Example: current = foreca-nowcasting, forecast = null gives no conflict, so foreca is
        // applied without a second question.
        if (forecastProviderId != null && !isForeca(forecastProviderId) || currentProviderId != null && !isForecaFamily(currentProviderId)) {
            conflict = true;
        }

        if (conflict) {
            showProviderConfirmDialog();
        } else {
            // No conflict: only the global providers are switched, with copyToAllLocations false.
            applyForecaProviders(false);
        }
    }

    /**
     * foreca-nowcasting is accepted only for current weather; forecast checks use the stricter
     * isForeca.
     */
    private boolean isForecaFamily(String providerId) {
        return "foreca".equals(providerId) || "foreca-nowcasting".equals(providerId);
    }

    private boolean isForeca(String providerId) {
        return "foreca".equals(providerId);
    }

    private void showProviderConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = RsLocale.format("Do you want to use \"{0}\" for \"{1}\"?", WeatherManager.getProviderName("foreca"), weatherSettings.getLocation().getName());
        builder.setMessage(message);
        builder.setPositiveButton(RsLocale.localize("Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                applyForecaProviders(true);
            }
        });
        builder.setNegativeButton(RsLocale.localize("No"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Declining or cancelling redraws the switches, so the switch the user flipped
                // goes back to the state computed from the providers.
                setupWeatherSwitches();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setupWeatherSwitches();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * When true (the user accepted the override), setProvider is called for both types first. In
     * either case foreca-nowcasting and foreca are then selected globally for current weather and
     * forecast, and every row and switch is redrawn to match.
     */
    private void applyForecaProviders(boolean copyToAllLocations) {
        if (copyToAllLocations) {
            weatherSettings.setProvider("current");
            weatherSettings.setProvider("forecast");
        }

        weatherSettings.onGlobalProviderSelected("foreca-nowcasting", "current");
        weatherSettings.onGlobalProviderSelected("foreca", "forecast");

        setupWeatherSwitches();
        setupCurrentProvider();
        setupForecastProvider();
        setupLocationProvider();
    }

    private void setupWeatherSwitches() {
        setupWaterTemperatureSwitch();
        setupUvIndexSwitch();
        setupRainChanceSwitch();
    }

    private void setupWaterTemperatureSwitch() {
        YoSwitch view = (YoSwitch) findViewById(R.id.show_water_temperature);
        // The listener is removed before setChecked so the programmatic change does not open the
        // dialog, and it is attached again afterwards.
        view.setOnCheckedChangeListener(null);
        final String title =  RsLocale.localize("Water temperature");
        view.setText(title);
        boolean checked = isForecaActive();
        // A checked switch is disabled, so the user can only turn an unchecked switch on, and that
        // opens the foreca dialog.
        view.setEnabled(!checked);
        view.setChecked(checked);
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                showForecaParameterDialog(title);
            }
        });
    }

    private void setupUvIndexSwitch() {
        YoSwitch view = (YoSwitch) findViewById(R.id.show_uv_index);
        final String title = RsLocale.localize("UV index");
        view.setText(title);
        // Same detach, set state, reattach order as the water temperature switch, for the same
        // reason.
        view.setOnCheckedChangeListener(null);
        boolean checked = isForecaActive();
        view.setEnabled(!checked);
        view.setChecked(checked);
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                showForecaParameterDialog(title);
            }
        });
    }

    private void setupRainChanceSwitch() {
        YoSwitch view = (YoSwitch) findViewById(R.id.show_rain_chance);
        final String title = RsLocale.localize("Rain chance");
        view.setText(title);
        // Detached here too so that setChecked below does not fire showForecaParameterDialog.
        view.setOnCheckedChangeListener(null);
        boolean checked = isForecaActive();
        view.setEnabled(!checked);
        view.setChecked(checked);
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                showForecaParameterDialog(title);
            }
        });
    }

    /**
     * True only when the global providers are foreca for forecast and a foreca-family provider for
     * current weather, and the location overrides neither with another provider. Example: global
     * foreca / foreca-nowcasting with location current = null and forecast = foreca gives true; a
     * location current id outside the family gives false.
     */
    private boolean isForecaActive() {
        boolean globalOk = false;
        if (isForeca(WeatherManager.geti().getForecastProviderId()) && isForecaFamily(WeatherManager.geti().getCurrentProviderId())) globalOk = true;
        boolean locationOk = true;
        String currentProviderId = weatherSettings.getCurrentProviderId();
        String forecastProviderId = weatherSettings.getForecastProviderId();
        if (currentProviderId != null && !isForecaFamily(currentProviderId) || forecastProviderId != null && !isForeca(forecastProviderId)) locationOk = false;
        return globalOk && locationOk;
    }

    private void showForecaParameterDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Two localized sentences joined by a blank line: the parameter's title and the foreca
        // display name, then the question whether to receive weather from foreca.
        String message = RsLocale.format("Parameter \"{0}\" is provided by \"{1}\" weather service only.", title, WeatherManager.getProviderName("foreca")) + "\n\n" + RsLocale.format("Receive weather from \"{0}\"?", WeatherManager.getProviderName("foreca"));
        builder.setMessage(message);
        builder.setPositiveButton(RsLocale.localize("Yes"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes leads to the conflict check, which either applies foreca at once or shows
                // the location override dialog.
                validateProviders();
            }
        });
        builder.setNegativeButton(RsLocale.localize("No"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setupWeatherSwitches();
            }
        });
        AlertDialog dialog = builder.create();
        // The cancel listener redraws the switches as No does, so dismissing the dialog also
        // resets the flipped switch.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setupWeatherSwitches();
            }
        });

        dialog.show();
    }
}
