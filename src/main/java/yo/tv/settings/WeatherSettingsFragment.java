/*
 * Lists two rows, current weather and forecast, each described by the provider it resolves to, and
 * opens a provider-choosing step for the clicked row. The rows are built in onCreateActions and
 * kept in fields so that onStart can rewrite their descriptions every time the step starts again.
 * That happens when the user comes back from a provider step.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;

import java.util.List;

import rs.lib.locale.RsLocale;
import yo.app.R;
import yo.lib.model.weather.WeatherManager;

/**
 * The weather sources: the current weather and the forecast provider, each chosen in its own step.
 */
@SuppressLint("NewApi")
public class WeatherSettingsFragment extends GuidedStepFragment {
    /**
     * Set in onCreateActions, which must have run before onStart reads these fields.
     */
    private GuidedAction currentAction;
    private GuidedAction forecastAction;

    /**
     * @return the provider's name; the default one's when the id is null
     */
    public static String getProviderName(String providerId) {
        // A null id is passed on as an empty string, so WeatherManager.getProviderName never
        // receives null.
        return WeatherManager.getProviderName(providerId == null ? "" : providerId);
    }

    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = RsLocale.localize("Weather");
        String breadcrumb = getString(R.string.app_name);
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);

        return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
    }

    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        currentAction = new GuidedAction.Builder(getActivity())
                .id(1L)
                .title(RsLocale.localize("Current weather"))
                .build();
        actions.add(currentAction);
        forecastAction = new GuidedAction.Builder(getActivity())
                .id(2L)
                .title(RsLocale.localize("Weather forecast"))
                .build();
        actions.add(forecastAction);

        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // the providers chosen in the steps below show on return
        currentAction.setDescription(getProviderName(WeatherManager.geti().resolveProviderId("current")));
        forecastAction.setDescription(getProviderName(WeatherManager.geti().resolveProviderId("forecast")));
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Only id 1 opens the current-weather step; any other id, which here means 2, opens the
        // forecast step. add() shows the new step over this one.
        GuidedStepFragment fragment = action.getId() == 1L ? new CurrentWeatherProviderFragment() : new ForecastWeatherProviderFragment();
        add(getFragmentManager(), fragment);
        super.onGuidedActionClicked(action);
    }
}
