/*
 * Builds the root options screen: an activity that hosts a preference fragment built from
 * R.xml.settings, with every title localized through RsLocale. The fragment loads the units and
 * sound widgets from their settings in onStart and writes the volume back in onPause, followed by
 * Options apply. A unit change is saved at once in onPreferenceChange. Link clicks open
 * sub-screens, and the wallpaper, daydream and advanced screens are opened for a result that can
 * close this activity with their code.
 */
package yo.host.ui.options;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import rs.lib.locale.RsLocale;
import rs.lib.unit.UnitManager;

import yo.app.R;
import yo.app.WeatherText;
import yo.daydream.DreamSettingsActivity;
import yo.host.Host;
import yo.host.build.settings.Options;
import yo.host.build.settings.SoundSettings;
import yo.host.build.settings.UnitSettings;
import yo.lib.android.BaseYoActivity;
import yo.wallpaper.WallpaperSettingsActivity;

/**
 * The root settings screen (MainFragment request 4). Its result codes, as MainFragment reads them:
 * 1 open billing (upgrade), 5 send a report (from Advanced), 6 open the system daydream settings
 * (from Daydream), 7 open the live wallpaper picker (from Wallpaper); any other code lets the
 * main screen show its interstitial.
 */
public class SettingsActivity extends BaseYoActivity {

    public SettingsActivity() {
        super(Host.getInstance().loaderCallback, android.R.id.content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setTitle(RsLocale.localize("Options"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new SettingsFragment();
    }

    public static class SettingsFragment extends BaseSettingsFragment {
        /**
         * One request code is shared by the wallpaper, daydream and advanced screens, and
         * onActivityResult checks for it before passing their result codes on.
         */
        private static final int REQUEST_SUB_SCREEN = 1;

        @Override
        protected void onInitSettings(Bundle savedInstanceState) {
            addPreferencesFromResource(R.xml.settings);

            Preference upgrade = findPreference("upgrade");
            upgrade.setTitle(RsLocale.localize("Get Full Version"));
            // The row is hidden rather than removed, so findPreference("upgrade") still finds it
            // in paid builds.
            if (!Host.getInstance().getModel().getLicenseManager().isFreeVersion()) {
                upgrade.setVisible(false);
            }

            ListPreference units = (ListPreference) findPreference("units");
            units.setTitle(RsLocale.localize("Units"));
            units.setDialogTitle(RsLocale.localize("Units"));
            // Only the labels are set here, and the values come from R.xml.settings. Their count
            // and order must match: the metric value first, then the imperial one.
            units.setEntries(new CharSequence[]{RsLocale.localize("Metric"), RsLocale.localize("Imperial")});
            // The fragment is the change listener for this preference only, which is why
            // onPreferenceChange can cast newValue to String without checking the key.
            units.setOnPreferenceChangeListener(this);

            findPreference("sound").setTitle(RsLocale.localize("Sound"));
            setupLink("weather", "Weather");
            setupLink("notifications", "Notification");
            setupLink("widgets", "Widgets");
            setupLink("wallpaper", "Wallpaper");
            setupLink("daydream", "Daydream");
            setupLink("advanced", "Advanced");
            setupLink("about", "About");
        }

        /**
         * findPreference returns null for a key missing from R.xml.settings, so every key passed
         * here must exist in that XML or this line throws. The click is handled by
         * onPreferenceClick.
         */
        private void setupLink(String key, String title) {
            Preference preference = findPreference(key);
            preference.setTitle(RsLocale.localize(title));
            preference.setOnPreferenceClickListener(this);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Values are read on every start, so changes made in the sub-screens show here.
            ListPreference units = (ListPreference) findPreference("units");
            units.setValue(UnitSettings.getUnitSystemId());
            units.setSummary(WeatherText.describeWeather());

            SoundPreference sound = (SoundPreference) findPreference("sound");
            // The stored volume is a fraction that is shown as a percent, and the cast truncates:
            // 0.35 becomes 35, and 0.359 also becomes 35.
            sound.setValue((int) (SoundSettings.getVolume() * 100));
        }

        @Override
        public void onPause() {
            SoundPreference sound = (SoundPreference) findPreference("sound");
            // The slider value is copied back before apply, so the saved options include it. For
            // example, 35 becomes 0.35.
            SoundSettings.setVolume(sound.getValue() / 100f);
            sound.release();
            Options.getOnMainThread().apply();
            super.onPause();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Only the units list listens here; the choice is applied and saved at once.
            String unitSystemId = (String) newValue;
            UnitSettings.setUnitSystemId(unitSystemId);
            // The unit system is switched before the summary is rebuilt, so describeWeather
            // already uses the new units. Returning true lets the list keep the new value.
            UnitManager.getInstance().selectUnitSystem(unitSystemId);
            Options.getOnMainThread().apply();
            preference.setSummary(WeatherText.describeWeather());
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Activity activity = getActivity();
            String key = preference.getKey();
            // Each handled key returns true. Keys with no branch, such as units and sound, fall
            // through to false.
            if ("upgrade".equals(key)) {
                finishWithResult(1);
            } else if ("weather".equals(key)) {
                startActivity(new Intent(activity, WeatherSettingsActivity.class));
            } else if ("notifications".equals(key)) {
                startActivity(new Intent(activity, NotificationSettingsActivity.class));
            } else if ("widgets".equals(key)) {
                startActivity(new Intent(activity, WidgetSettingsActivity.class));
            } else if ("wallpaper".equals(key)) {
                // The wallpaper and daydream screens get "inApp" = true only when they are opened
                // from here.
                startActivityForResult(new Intent(activity, WallpaperSettingsActivity.class).putExtra("inApp", true), REQUEST_SUB_SCREEN);
            } else if ("daydream".equals(key)) {
                startActivityForResult(new Intent(activity, DreamSettingsActivity.class).putExtra("inApp", true), REQUEST_SUB_SCREEN);
            } else if ("advanced".equals(key)) {
                startActivityForResult(new Intent(activity, AdvancedActivity.class), REQUEST_SUB_SCREEN);
            } else if ("about".equals(key)) {
                startActivity(new Intent(activity, AboutActivity.class));
            } else {
                return false;
            }
            return true;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // 5 (send report), 6 (set as daydream) and 7 (set as wallpaper) are passed on to the
            // main screen, which acts on them.
            if (requestCode == REQUEST_SUB_SCREEN && (resultCode == 5 || resultCode == 6 || resultCode == 7)) {
                finishWithResult(resultCode);
            }
        }

        /**
         * setResult must run before finish, or the caller does not receive the code.
         */
        private void finishWithResult(int resultCode) {
            getActivity().setResult(resultCode);
            getActivity().finish();
        }
    }
}
