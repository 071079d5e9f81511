/*
 * Shows debug switches in a fragment: FPS counter, debug panel, parallax panel, debug visibility
 * and landscape locking. Their values are copied from DebugSettings into the switches on each
 * start. On each pause they are written back and applied. The landscape locking switch is shown
 * only while Logger.debugEnabled is set.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.SwitchPreferenceCompat;

import rs.lib.Logger;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.build.settings.DebugSettings;
import yo.host.build.settings.Options;
import yo.lib.android.BaseYoActivity;

public class DebugSettingsActivity extends BaseYoActivity {

    public DebugSettingsActivity() {
        super(Host.getInstance().loaderCallback, android.R.id.content);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setTitle(RsLocale.localize("Debug"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new DebugSettingsFragment();
    }

    public static class DebugSettingsFragment extends BaseSettingsFragment {
        @Override
        protected void onInitSettings(Bundle savedInstanceState) {
            addPreferencesFromResource(R.xml.debug_settings);

            isHostActivityReady();
        }

        @Override
        public void onStart() {
            super.onStart();

            // Loading here rather than in onInitSettings refreshes the switches from DebugSettings
            // every time the fragment starts.
            loadSettings();
        }

        @Override
        public void onPause() {
            // Saving before super.onPause stores the values whenever the screen leaves the
            // foreground.
            saveSettings();
            super.onPause();
        }

        private void loadSettings() {
            SwitchPreferenceCompat fpsCounter = (SwitchPreferenceCompat) findPreference("fps_counter");
            fpsCounter.setChecked(DebugSettings.getFpsCounter());

            SwitchPreferenceCompat panel = (SwitchPreferenceCompat) findPreference("debug_panel");
            panel.setChecked(DebugSettings.getPanel());

            // The panel variable is reused for the parallax switch, which is read from the nested
            // ParallaxSettings rather than from the top-level panel flag.
            panel = (SwitchPreferenceCompat) findPreference("parallax_panel");
            panel.setChecked(DebugSettings.ParallaxSettings.getPanel());

            SwitchPreferenceCompat visibility = (SwitchPreferenceCompat) findPreference("debug_visibility");
            visibility.setChecked(DebugSettings.getVisibility());

            SwitchPreferenceCompat landscapesLocking = (SwitchPreferenceCompat) findPreference("do_not_lock_landscapes");
            landscapesLocking.setChecked(DebugSettings.getLandscapesLockingDisabled());
            // The switch is hidden when debug logging is off, but its state is still loaded here
            // and saved in saveSettings.
            landscapesLocking.setVisible(Logger.debugEnabled);
        }

        private void saveSettings() {
            SwitchPreferenceCompat fpsCounter = (SwitchPreferenceCompat) findPreference("fps_counter");
            DebugSettings.setFpsCounter(fpsCounter.isChecked());

            SwitchPreferenceCompat panel = (SwitchPreferenceCompat) findPreference("debug_panel");
            DebugSettings.setPanel(panel.isChecked());

            panel = (SwitchPreferenceCompat) findPreference("parallax_panel");
            DebugSettings.ParallaxSettings.setPanel(panel.isChecked());

            SwitchPreferenceCompat visibility = (SwitchPreferenceCompat) findPreference("debug_visibility");
            DebugSettings.setVisibility(visibility.isChecked());

            SwitchPreferenceCompat landscapesLocking = (SwitchPreferenceCompat) findPreference("do_not_lock_landscapes");
            DebugSettings.setLandscapesLockingDisabled(landscapesLocking.isChecked());

            // A single apply covers all five writes above.
            Options.getOnMainThread().apply();
        }

        private void isHostActivityReady() {
        }
    }
}
