/*
 * Hosts a settings fragment with a "fun" switch, an exit confirmation switch and a "send report"
 * entry. The fragment reads the switch states from GeneralSettings on each start, then writes them
 * back and applies them on each pause, so edits persist whenever the screen is left. Tapping send
 * report finishes the activity with result code 5.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.Options;
import yo.lib.android.BaseYoActivity;

public class AdvancedActivity extends BaseYoActivity {

    public AdvancedActivity() {
        super(Host.getInstance().loaderCallback, android.R.id.content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setTitle(RsLocale.localize("Advanced"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new AdvancedSettingsFragment();
    }

    public static class AdvancedSettingsFragment extends BaseSettingsFragment {
        @Override
        protected void onInitSettings(Bundle savedInstanceState) {
            // The preferences come from the advanced_settings XML, and the titles set here replace
            // the XML text with localized strings.
            addPreferencesFromResource(R.xml.advanced_settings);

            PreferenceScreen root = (PreferenceScreen)findPreference("root");
            Preference fun = findPreference("fun");
            fun.setTitle(RsLocale.localize("I want to have fun"));
            fun.setSummary(RsLocale.localize("Enable surprises"));

            Preference confirmation = findPreference("exit_confirmation");
            confirmation.setTitle(RsLocale.localize("Exit confirmation"));

            Preference sendReport = findPreference("send_report");
            sendReport.setTitle(RsLocale.localize("Send report"));
        }

        @Override
        public void onStart() {
            super.onStart();
            // Loading in onStart rather than at init refreshes the switches from stored settings
            // every time the fragment becomes visible.
            loadSettings();
        }

        @Override
        public void onPause() {
            // Saving before super.onPause stores the switch states each time the screen leaves the
            // foreground, not only when it closes.
            saveSettings();
            super.onPause();
        }

        private void loadSettings() {
            SwitchPreferenceCompat fun = (SwitchPreferenceCompat)findPreference("fun");
            fun.setChecked(GeneralSettings.isFunEnabled());

            SwitchPreferenceCompat confirmation = (SwitchPreferenceCompat)findPreference("exit_confirmation");
            confirmation.setChecked(GeneralSettings.isShowExitConfirmation());

            // The exit confirmation switch is hidden unless this is the free version, but
            // saveSettings still writes its checked state either way.
            if (!Host.getInstance().getModel().getLicenseManager().isFreeVersion()) {
                confirmation.setVisible(false);
            }

            Preference sendReport = findPreference("send_report");
            // findPreference returns null when the key is not in the preference tree, so the
            // listener is attached only when the entry exists.
            if (sendReport != null) {
                sendReport.setOnPreferenceClickListener(this);
            }
        }
        
        private void saveSettings() {
            SwitchPreferenceCompat fun = (SwitchPreferenceCompat)findPreference("fun");
            GeneralSettings.setFunEnabled(fun.isChecked());

            SwitchPreferenceCompat confirmation = (SwitchPreferenceCompat)findPreference("exit_confirmation");
            GeneralSettings.setShowExitConfirmation(confirmation.isChecked());

            Options.getOnMainThread().apply();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Accepts every change, because the switch values are read back in saveSettings rather
            // than here.
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            // The key is matched ignoring case, and the activity finishes with result code 5 so
            // that its caller receives that code.
            if ("send_report".equalsIgnoreCase(key)) {
                getActivity().setResult(5);
                getActivity().finish();
                return true;
            }
            return false;
        }
    }
}
