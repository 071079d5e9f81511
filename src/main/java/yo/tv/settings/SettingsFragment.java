/*
 * Builds the root TV settings menu, with rows for Daydream, units, weather providers and sound.
 * Each row's description summarises the current setting. The summaries are refreshed in onStart,
 * so they show changes made on sub-pages once the user comes back. A click dispatches on the
 * numeric action id and either opens a sub-page as a guided step or launches the system Daydream
 * screen.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import rs.lib.Logger;
import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;
import rs.lib.util.IntentUtil;
import yo.app.R;
import yo.app.WeatherText;
import yo.host.build.HostConfig;
import yo.host.build.StoreInfo;
import yo.host.build.settings.SoundSettings;
import yo.lib.model.weather.WeatherManager;

@SuppressLint("NewApi")
public class SettingsFragment extends GuidedStepFragment {
    private GuidedAction daydreamAction;
    private GuidedAction unitsAction;
    private GuidedAction soundAction;
    private GuidedAction weatherAction;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = RsLocale.localize("Options");
        // When localization returns the key unchanged, the English "Settings" is shown instead of
        // "Options".
        if (title.equals("Options")) title = "Settings";
        String breadcrumb = getString(R.string.app_name);
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);

        return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
    }

    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        boolean amazonFire = CoreUtil.equalsNullSafe(Build.MANUFACTURER, "Amazon");
        // The Daydream row is also left out for a debug run on a device whose manufacturer is
        // Amazon.
        if (StoreInfo.store != HostConfig.Store.AMAZON && (!Logger.debugEnabled || !amazonFire)) {
            // Daydream is not offered in the Amazon build

            GuidedAction item = new GuidedAction.Builder(getActivity())
                    .id(1L)
                    .title(RsLocale.localize("Daydream"))
                    .description(RsLocale.localize("Set As Daydream"))
                    .build();
            actions.add(item);
            daydreamAction = item;
        }
        String summary = getUnitsSummary();
        GuidedAction item = new GuidedAction.Builder(getActivity())
                .id(2L)
                .title(RsLocale.localize("Units"))
                .description(summary)
                .build();
        actions.add(item);
        unitsAction = item;

        summary = getWeatherSummary();

        item = new GuidedAction.Builder(getActivity())
                .id(5L)
                .title(RsLocale.localize("Weather"))
                .description(summary)
                .build();
        actions.add(item);
        weatherAction = item;

        summary = getSoundSummary();
        item = new GuidedAction.Builder(getActivity())
                .id(3L)
                .title(RsLocale.localize("Sound"))
                .description(summary)
                .build();
        actions.add(item);
        soundAction = item;

        super.onCreateActions(actions, savedInstanceState);
    }

    private String getUnitsSummary() {
        return WeatherText.describeWeather();
    }
    private String getWeatherSummary() {
        // Both summaries resolve the provider id actually in use for each kind, for example
        // "current name / forecast name".
        String currentProviderId = WeatherManager.geti().resolveProviderId("current");
        String forecastProviderId = WeatherManager.geti().resolveProviderId("forecast");
        return WeatherSettingsFragment.getProviderName(currentProviderId) + " / " + WeatherSettingsFragment.getProviderName(forecastProviderId);
    }
    private String getSoundSummary() {
        // Volume is stored as a fraction and truncated to a whole percent, so 0.5 gives "50%".
        float v = SoundSettings.getVolume() * 100;
        int volume = (int) v;
        return volume + "%";
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The ids match those given to the actions in onCreateActions.
        switch ((int)action.getId()) {
            case 1:
                openDaydream();
                break;
            case 2:
                openUnits();
                break;
            case 3:
                openSound();
                break;
            case 4:
                openLocations();
                break;
            case 5:
                openWeather();
                break;
        }
        super.onGuidedActionClicked(action);
    }

    private void openWeather() {
        GuidedStepFragment fragment = new WeatherSettingsFragment();
        add(getFragmentManager(), fragment);
    }

    @Override
    public void onStart() {
        super.onStart();
        // unitsAction is always created in onCreateActions; the other rows are null-checked.
        unitsAction.setDescription(getUnitsSummary());
        if (weatherAction != null) {
            weatherAction.setDescription(getWeatherSummary());
        }
        if (soundAction != null) {
            soundAction.setDescription(getSoundSummary());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void openDaydream() {
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            // Targets the system TV settings Daydream activity by explicit package and class name.
            i.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");

            IntentUtil.launchIntent(getActivity(), i);
        } catch (ActivityNotFoundException e) {
            Logger.analyticsAssert2("TV Daydream activity not found");
            String label = RsLocale.localize("Error");
            Toast toast = Toast.makeText(getActivity(), label, Toast.LENGTH_SHORT);
            toast.show();
        }
        catch (Exception e) {
            // Any other launch failure is logged with its stack trace, and the in-app Daydream
            // help page is shown instead.
            Logger.analyticsAssertLabeled("TV Daydream activity crashed", e + ", trace...\n" + CoreUtil.getStackTraceString(e));
            GuidedStepFragment fragment = new DaydreamFragment();
            add(getFragmentManager(), fragment);
        }
    }

    private void openUnits() {
        GuidedStepFragment fragment = new UnitsFragment();
        add(getFragmentManager(), fragment);
    }

    private void openSound() {
        GuidedStepFragment fragment = new SoundFragment();
        add(getFragmentManager(), fragment);
    }

    private void openLocations() {
        Logger.log("onLocations()");
    }

}
