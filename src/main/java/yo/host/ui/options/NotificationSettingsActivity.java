/*
 * Hosts a fragment of notification preferences: a master "show" switch, lock screen, forecast and
 * status bar temperature switches, a theme list and a new landscape switch. Rows the running
 * Android version does not support are removed at init. Later steps look each row up and skip it
 * when findPreference returns null. Values are loaded from NotificationSettings on start and saved
 * and applied on pause, after every click and after a theme change, so changes persist at once.
 * The master switch enables or disables the lock screen, forecast and temperature switches.
 */
package yo.host.ui.options;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.build.settings.NotificationSettings;
import yo.host.build.settings.Options;
import yo.lib.android.BaseYoActivity;

public class NotificationSettingsActivity extends BaseYoActivity {

    public NotificationSettingsActivity() {
        super(Host.getInstance().loaderCallback, android.R.id.content);
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new NotificationSettingsFragment();
    }

    /**
     * Nothing is built here; the fragment sets the screen title in its onStart instead.
     */
    @Override
    protected void initContent(Bundle savedInstanceState) {}

    public static class NotificationSettingsFragment extends BaseSettingsFragment {
        /**
         * Kept as a CharSequence because findPreference takes one, and shared by
         * setupThemePreference, loadSettings and saveSettings.
         */
        private static final CharSequence themeKey = "theme";

        @Override
        protected void onInitSettings(Bundle savedInstanceState) {
            addPreferencesFromResource(R.xml.notification_settings);

            PreferenceScreen root = (PreferenceScreen)findPreference("root");
            Preference weatherCategory = findPreference("weather_category");
            weatherCategory.setTitle(RsLocale.localize("Weather"));

            Preference show = findPreference("show");
            show.setTitle(RsLocale.localize("Show Notifications"));

            Preference showForecast = findPreference("show_forecast");
            showForecast.setTitle(RsLocale.localize("Weather forecast"));
            // In the free version the forecast switch only gets a summary note; it is not disabled
            // here, and its value is still loaded and saved.
            if (Host.getInstance().getModel().getLicenseManager().isFreeVersion()) {
                showForecast.setSummary(RsLocale.localize("Available in Full Version"));
            }


            Preference lockScreen = findPreference("show_on_lock_screen");
            lockScreen.setTitle(RsLocale.localize("Show on Lock Screen"));

            // Once the row is removed from root, findPreference returns null for it, so
            // loadSettings, saveSettings and setDependentsEnabled skip it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //This feature requires Android 5.0 or later
                root.removePreference(lockScreen);
            }

            Preference temperatureInStatusBar = findPreference("show_temperature_in_status_bar");
            temperatureInStatusBar.setTitle(rs.lib.locale.RsLocale.localize("Temperature in Status Bar"));
            temperatureInStatusBar.setSummary(rs.lib.locale.RsLocale.localize("Show temperature for \"Home\" location"));
            // The temperature row is kept only from JELLY_BEAN up to but not including O; on API
            // 26, for example, it is removed. It is removed through its own parent, so this also
            // works when the row sits inside a category.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                temperatureInStatusBar.getParent().removePreference(temperatureInStatusBar);
            }

            setupThemePreference();

            setupOtherCategory();
        }

        private void setupThemePreference() {
            ListPreference theme = (ListPreference)findPreference(themeKey);
            theme.setTitle(RsLocale.localize("Theme"));
            // setEntries replaces only the display labels, so the stored values from the
            // preference XML must line up with Default, Day and Night in that order for getEntry
            // to show the right label.
            theme.setEntries(themeEntries());
            theme.setDialogTitle(RsLocale.localize("Theme"));
            theme.setDefaultValue("default");
        }

        private CharSequence[] themeEntries() {
            return new CharSequence[] { RsLocale.localize("Default"), RsLocale.localize("Day"), RsLocale.localize("Night") };
        }

        private void setupOtherCategory() {
            Preference other = findPreference("other_category");
            other.setTitle(RsLocale.localize("Other"));

            SwitchPreferenceCompat landscapeNotification = (SwitchPreferenceCompat)findPreference("enable_landscape_notification");
            landscapeNotification.setTitle(RsLocale.localize("New landscape"));
        }

        @Override
        public void onStart() {
            super.onStart();
            // The title is set here on every start because the activity's initContent sets none.
            getActivity().setTitle(RsLocale.localize("Notification"));
            loadSettings();
        }

        @Override
        public void onPause() {
            saveSettings();
            super.onPause();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Only list preferences, which here means the theme, are handled. The new value is set
            // at once so getEntry gives the label for the summary, and everything is saved. Switch
            // changes pass through unchanged and are saved in onPreferenceClick instead.
            if (preference instanceof ListPreference) {
                ListPreference e = (ListPreference)preference;
                e.setValue((String) newValue);
                e.setSummary(e.getEntry());
                saveSettings();
            }
            return true;
        }

        private void loadSettings() {
            SwitchPreferenceCompat show = (SwitchPreferenceCompat)findPreference("show");
            boolean isEnabled = NotificationSettings.isEnabled();
            show.setChecked(isEnabled);
            // Listeners are attached in loadSettings, so they are set again on every start.
            show.setOnPreferenceClickListener(this);

            // The dependents follow the stored flag, so they open disabled when notifications are
            // off.
            setDependentsEnabled(isEnabled);

            SwitchPreferenceCompat lockScreen = (SwitchPreferenceCompat)findPreference("show_on_lock_screen");
            if (lockScreen != null) {
                lockScreen.setChecked(NotificationSettings.isEnabledOnLockScreen());
                lockScreen.setOnPreferenceClickListener(this);
            }
            
            SwitchPreferenceCompat temperatureInStatusBar = (SwitchPreferenceCompat)findPreference("show_temperature_in_status_bar");
            if (temperatureInStatusBar != null) {
                temperatureInStatusBar.setChecked(NotificationSettings.isTemperatureEnabled());
                temperatureInStatusBar.setOnPreferenceClickListener(this);
            }

            SwitchPreferenceCompat showForecast = (SwitchPreferenceCompat)findPreference("show_forecast");
            if (showForecast != null) {
                showForecast.setChecked(NotificationSettings.isForecastEnabled());
                showForecast.setOnPreferenceClickListener(this);
            }

            ListPreference theme = (ListPreference)findPreference(themeKey);
            if (theme != null) {
                // The value is set before getEntry is read so that the summary shows the stored
                // theme's label. If the stored value matches no entry value, getEntry returns null
                // and the summary is blank.
                theme.setValue(NotificationSettings.getTheme());
                theme.setOnPreferenceChangeListener(this);
                theme.setSummary(theme.getEntry());
            }

            SwitchPreferenceCompat newLandscape = (SwitchPreferenceCompat)findPreference("enable_landscape_notification");
            if (newLandscape != null) {
                newLandscape.setChecked(NotificationSettings.isLandscapeNotificationsEnabled());
                newLandscape.setOnPreferenceClickListener(this);
            }
        }

        private void saveSettings() {
            SwitchPreferenceCompat show = (SwitchPreferenceCompat)findPreference("show");
            NotificationSettings.setEnabled(show.isChecked());

            SwitchPreferenceCompat lockScreen = (SwitchPreferenceCompat)findPreference("show_on_lock_screen");
            if (lockScreen != null) {
                NotificationSettings.setEnabledOnLockScreen(lockScreen.isChecked());
            }

            SwitchPreferenceCompat temperatureInStatusBar = (SwitchPreferenceCompat)findPreference("show_temperature_in_status_bar");
            if (temperatureInStatusBar != null) {
                NotificationSettings.setTemperatureEnabled(temperatureInStatusBar.isChecked());
            }

            SwitchPreferenceCompat showForecast = (SwitchPreferenceCompat)findPreference("show_forecast");
            if (showForecast != null) {
                NotificationSettings.setForecastEnabled(showForecast.isChecked());
            }

            SwitchPreferenceCompat newLandscape = (SwitchPreferenceCompat)findPreference("enable_landscape_notification");
            if (newLandscape != null) {
                NotificationSettings.setLandscapeNotificationsEnabled(newLandscape.isChecked());
            }

            ListPreference theme = (ListPreference)findPreference(themeKey);
            // A null theme value is not written, so the stored theme stays as it was.
            if (theme != null && theme.getValue() != null) {
                NotificationSettings.setTheme(theme.getValue());
            }

            // A single apply covers every write above.
            Options.getOnMainThread().apply();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            // The preference has already toggled before its click listener runs, so isChecked
            // gives the new state of the master switch.
            if("show".equalsIgnoreCase(key)) {
                setDependentsEnabled(((SwitchPreferenceCompat)preference).isChecked());
            }

            // Any click saves all values at once, not only at pause.
            saveSettings();

            return true;
        }

        /**
         * Only these three rows follow the master switch; the theme list and the new landscape
         * switch stay enabled either way.
         */
        private void setDependentsEnabled(boolean isEnabled) {
            Preference lockScreen = findPreference("show_on_lock_screen");
            if(lockScreen != null) lockScreen.setEnabled(isEnabled);

            Preference showForecast = findPreference("show_forecast");
            if (showForecast != null) showForecast.setEnabled(isEnabled);
            
            Preference temperatureInStatusBar = findPreference("show_temperature_in_status_bar");
            if(temperatureInStatusBar != null) temperatureInStatusBar.setEnabled(isEnabled);
        }
    }
}
