/*
 * Settings screen for the daydream. The activity hosts DreamSettingsFragment. The fragment
 * inflates the dream_settings preferences, localizes their titles, and removes the "set as
 * daydream" entry unless the intent extra "inApp" is true. Each onStart copies stored values from
 * DreamSettings into the widgets, and each onPause writes them back and applies Options. Clicking
 * "set as daydream" returns result code 6 and closes the activity.
 */
package yo.daydream;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.build.settings.Options;
import yo.host.ui.options.BaseSettingsFragment;
import yo.host.ui.options.SoundPreference;
import yo.lib.android.BaseYoActivity;

public class DreamSettingsActivity extends BaseYoActivity {

	public DreamSettingsActivity() {
		super(Host.getInstance().loaderCallback, android.R.id.content);
	}

	@Override
	protected void initContent(Bundle savedInstanceState) {
		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		Fragment fragment = new DreamSettingsFragment();
		return fragment;
	}

	public static class DreamSettingsFragment extends BaseSettingsFragment {

		private boolean launchedInApp = false;

		/**
		 * Intentionally empty: the preference setup happens in onInitSettings.
		 */
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		}

		@Override
		protected void onInitSettings(Bundle savedInstanceState) {
			addPreferencesFromResource(R.xml.dream_settings);
			Intent intent = this.getActivity().getIntent();
			launchedInApp = intent.getBooleanExtra("inApp", false);

			PreferenceScreen prefRoot = (PreferenceScreen)findPreference("root");
			Preference setAsDaydreamPref = findPreference("set_as_daydream");
			setAsDaydreamPref.setTitle(RsLocale.localize("Set As Daydream"));
			// The entry is offered only when the screen was opened from the app.
			if (!launchedInApp) {
				prefRoot.removePreference(setAsDaydreamPref);
			}

			Preference soundPreference = findPreference("sound");
			if (soundPreference != null) {
				soundPreference.setTitle(RsLocale.localize("Sound"));
			}

		    // Unlike the sound preference, "full_screen" and "night_mode" are expected to exist in
		    // the resource.
		    Preference preference = findPreference("full_screen");
			preference.setTitle(RsLocale.localize("Full Screen"));

			preference = findPreference("night_mode");
			preference.setTitle(RsLocale.localize("Night mode"));
			preference.setSummary(RsLocale.localize("Very dim display (for dark rooms)"));
			
		}
		
		@Override
		public void onStart () {
			super.onStart();
			this.getActivity().setTitle(RsLocale.localize("Daydream"));
			// Loads stored values into the widgets on every start.
			loadSettings();
		}

		@Override
		public void onPause() {
			saveSettings();
			super.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();
			PreferenceScreen prefRoot = (PreferenceScreen)findPreference("root");

			Preference setAsDaydreamPref = findPreference("set_as_daydream");
			if (setAsDaydreamPref != null) {
				// Bound on each resume and only when the entry was not removed in onInitSettings.
				setAsDaydreamPref.setOnPreferenceClickListener(this);
			}
		}
			
		private void loadSettings () {
			PreferenceScreen prefRoot = (PreferenceScreen)findPreference("root");
			
			SoundPreference soundPreference = (SoundPreference)findPreference("sound");
			// The stored 0..1 volume maps to a percent. For example, 0.35 × 100 = 35.
			int volume = Math.round(DreamSettings.getVolume()*100);
			soundPreference.setValue(volume);

			SwitchPreferenceCompat fullScreenPref = (SwitchPreferenceCompat)findPreference("full_screen");
			if (fullScreenPref != null) {
				fullScreenPref.setChecked(DreamSettings.isFullscreen());
			}

			SwitchPreferenceCompat nightModePref = (SwitchPreferenceCompat)findPreference("night_mode");
			if (nightModePref != null) {
				nightModePref.setChecked(DreamSettings.isNightMode());
				}

			}

		private void saveSettings () {
			SwitchPreferenceCompat fullScreenPref = (SwitchPreferenceCompat)findPreference("full_screen");
			if (fullScreenPref != null) {
				DreamSettings.setFullscreen(fullScreenPref.isChecked());
			}

			SwitchPreferenceCompat nightModePref = (SwitchPreferenceCompat)findPreference("night_mode");
			if (nightModePref != null) {
				DreamSettings.setNightMode(nightModePref.isChecked());
			}

			SoundPreference soundPreference = (SoundPreference)findPreference("sound");
			// The reverse of loadSettings: 35 / 100 = 0.35.
			float volume = (float) soundPreference.getValue() / 100;
		    DreamSettings.setVolume(volume);
			soundPreference.release();
			// The setters above only invalidate Options. This single apply persists all three
			// values together.
			Options.getOnMainThread().apply();
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if ("set_as_daydream".equalsIgnoreCase(preference.getKey())) {
				this.getActivity().setResult(6);
				this.getActivity().finish();
				return true;
			}
			// Clicks on other keys are reported as handled too.
			return true;
		}
	}

}
