/*
 * Lets the user pick the forecast weather provider from a single-choice list. The options depend
 * on whether the location is in the USA. The current forecast provider is pre-checked, a click
 * only records the choice, and onStop saves it if it changed. Back presses are never consumed, so
 * no dialogs are involved.
 */
package yo.tv.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;

import java.util.List;

import rs.lib.locale.RsLocale;
import yo.app.R;
import yo.host.ui.weather.WeatherProviderPicker;
import yo.host.ui.weather.WeatherSettingsController;
import yo.host.ui.weather.item.ProviderItem;
import yo.lib.model.weather.WeatherManager;

public class ForecastWeatherProviderFragment extends BackPressFragment {
    private WeatherSettingsController weatherSettings;
    private List<ProviderItem> providers;
    @NonNull
    private String initialProviderId;
    @NonNull
    private String selectedProviderId;

    public void onCreate(Bundle savedInstanceState) {
        // Set up before super.onCreate, because GuidedStepFragment.onCreate calls onCreateActions,
        // which reads the location from weatherSettings.
        weatherSettings = new WeatherSettingsController();
        weatherSettings.reload();

        super.onCreate(savedInstanceState);
    }

    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = RsLocale.localize("Weather forecast");
        String breadcrumb = getString(R.string.app_name);
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);

        return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
    }

    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        boolean usa = weatherSettings.getLocation().isUsa();
        List<ProviderItem> providers = WeatherProviderPicker.buildProviderOptions(WeatherManager.geti().getDefaultProviderId("forecast"), usa);
        String currentProviderId = WeatherManager.geti().getForecastProviderId();
        // A null forecast provider id becomes "" so it matches the provider item whose id is "".
        if (currentProviderId == null) currentProviderId = "";
        for(int i = 0; i < providers.size(); i++) {
            ProviderItem provider = providers.get(i);
            String description = provider.description == null ? "" : provider.description.toString();
            GuidedAction action = new GuidedAction.Builder(getActivity())
                    .id(i)
                    .title(provider.title)
                    .checkSetId(1)
                    .description(description)
                    .build();
            if (provider.id.equals(currentProviderId)) {
                initialProviderId = currentProviderId;
                selectedProviderId = initialProviderId;
                action.setChecked(true);
            }

            actions.add(action);
        }
        this.providers = providers;

        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public void onStop() {
        // Compared by reference, so saving happens only after a click has reassigned
        // selectedProviderId; the "" item is stored as null.
        if (initialProviderId != selectedProviderId) {
            weatherSettings.onGlobalProviderSelected(selectedProviderId, "forecast");
            weatherSettings.applyChanges();
        }

        super.onStop();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int index = (int)action.getId();
        String id = providers.get(index).id;
        selectedProviderId = "".equals(id) ? null : id;

        super.onGuidedActionClicked(action);
    }

    public boolean consumeBackPress(){
        return false;
    }
}
