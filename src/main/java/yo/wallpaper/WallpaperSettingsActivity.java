/*
 * Hosts the wallpaper settings screen. Once the host has loaded, its preference fragment localizes
 * and prunes the preferences, copies stored settings into them on every start and writes them back
 * on pause. Landscape choice goes through the landscape organizer, started for result with request
 * code 1. The returned id is saved directly, or, for a content: URI, first imported by a
 * background task behind a modal progress dialog. A remote landscape id whose manifest is not yet
 * loaded starts a manifest load, after which settings are reloaded to show its name.
 */
package yo.wallpaper;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.display.DisplayState;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.task.BaseTask;
import rs.lib.util.CoreUtil;
import rs.lib.util.FileUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.build.HostConfig;
import yo.host.build.settings.Options;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.options.AboutActivity;
import yo.host.ui.options.BaseSettingsFragment;
import yo.host.ui.options.SoundPreference;
import yo.lib.android.BaseYoActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.yogl.stage.landscape.LandscapeImportTask;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;
import yo.lib.yogl.stage.landscape.LandscapeManifestLoadTask;
import yo.wallpaper.settings.InspectorSettings;
import yo.wallpaper.settings.WallpaperSettings;

public class WallpaperSettingsActivity extends BaseYoActivity {
    /**
     * Set only while an import is shown; showProgress creates it at most once, and hideProgress
     * cancels it and clears the field.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by importLandscape just before start; importListener reads its result URI when the
     * finish signal fires.
     */
    private LandscapeImportTask importTask;
    /**
     * Runs when the import task finishes. It detaches itself so it fires once. The UI work is
     * posted to the app handler. The progress dialog is hidden either way; on a null result URI
     * (a failed import) nothing is saved.
     */
    final EventListener importListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (importTask == null) return;
            importTask.onFinishSignal.remove(this);
            // Read before posting and captured as final, so the Runnable uses the result of this
            // finish event.
            final Uri uri = importTask.getResultUri();
            App.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    if (uri != null) saveLandscapeId(uri.toString());
                }
            });
        }
    };

    public WallpaperSettingsActivity() {
        super(Host.getInstance().loaderCallback, android.R.id.content);
    }

    /**
     * settingsLoaded gates saving, manifestTask holds at most one running manifest load, and
     * landscapeSelection records what loadSettings showed so the organizer can preselect it.
     */
    public static class SettingsFragment extends BaseSettingsFragment {

        private BaseTask manifestTask;
        private LandscapeSelection landscapeSelection;
        private boolean settingsLoaded;
        /**
         * Comes from the intent extra inApp; when true, set-as-wallpaper is kept and the vote and
         * about entries are removed.
         */
        private boolean inApp = false;

        @Override
        protected void onInitSettings(Bundle savedInstanceState) {
            // initPreferences looks its keys up in this XML, so it must be added first.
            addPreferencesFromResource(R.xml.wallpaper_settings);

            inApp = getActivity().getIntent().getBooleanExtra("inApp", false);
            // Preference setup runs only once the host reports loaded; onStart defers loadSettings
            // the same way.
            Host.getInstance().runWhenLoaded(new Runnable() {
                @Override
                public void run() {
                    initPreferences();
                }
            });
        }

        private void initPreferences() {
            PreferenceScreen screen = (PreferenceScreen)findPreference("root");
            Preference setAsWallpaper = findPreference("set_as_wallpaper");
            setAsWallpaper.setTitle(RsLocale.localize("Set As Wallpaper"));
            // Removed from the root screen outside the app, so later lookups of this key, as in
            // onResume, return null.
            if (!inApp) screen.removePreference(setAsWallpaper);

            Preference vote = findPreference("vote");
            vote.setTitle(RsLocale.localize("Vote!"));
            vote.setSummary(RsLocale.localize("Vote for YoWindow, thank you") + " :)");
            vote.setOnPreferenceClickListener(this);
            // Vote stays only outside the app and only when website links are off.
            if (inApp || HostConfig.useWebsiteLinks) screen.removePreference(vote);

            Preference about = findPreference("about");
            about.setTitle(RsLocale.localize("About"));
            about.setOnPreferenceClickListener(this);
            if (inApp) screen.removePreference(about);

            Preference landscape = findPreference("landscape");
            landscape.setTitle(RsLocale.localize("Landscape"));
            landscape.setOnPreferenceClickListener(this);

            Preference enableAnimations = findPreference("enable_animations");
            enableAnimations.setTitle(RsLocale.localize("Enable animations"));
            enableAnimations.setSummary(RsLocale.localize("No animation - almost no battery power consumed."));
            enableAnimations.setOnPreferenceClickListener(this);

            Preference parallaxEffect = findPreference("parallax_effect");
            parallaxEffect.setTitle(RsLocale.localize("Parallax effect"));
            parallaxEffect.setSummary(RsLocale.localize("An illusion of 3D space when you tilt the device"));

            Preference darkGlass = findPreference("darkGlass");
            darkGlass.setTitle(RsLocale.localize("Dark glass"));
            darkGlass.setSummary(RsLocale.localize("App icons are easy to see"));


            Preference centered = findPreference("centered");
            centered.setTitle(RsLocale.localize("Centered"));

            Preference fullScreen = findPreference("full_screen");
            fullScreen.setTitle(RsLocale.localize("Full Screen"));
            // A display mode of -1 removes the full-screen switch; loadSettings and saveSettings
            // then skip it through their null checks.
            if (DisplayState.getInstance().getMode() == -1) {
                screen.removePreference(fullScreen);
            }

            Preference sound = findPreference("sound");
            if (sound != null) {
                sound.setTitle(RsLocale.localize("Sound"));
            }

            Preference inspectorSwitch = findPreference("show_weather");
            inspectorSwitch.setTitle(RsLocale.localize("Show weather"));
        }

        @Override
        public void onDestroyView() {
            // Stops a manifest load still running when the view goes away, whose listener would
            // otherwise call loadSettings.
            if (manifestTask != null) {
                manifestTask.cancel();
            }
            super.onDestroyView();
        }

        @Override
        public void onStart() {
            Logger.log("WallpaperSettingsActivity.onStart()");
            super.onStart();
            // Settings are reloaded on every start, so values changed elsewhere appear when the
            // screen comes back.
            Host.getInstance().runWhenLoaded(new Runnable() {
                @Override
                public void run() {
                    refreshSettings();
                }
            });
        }

        private void refreshSettings() {
            loadSettings();
        }

        @Override
        public void onPause() {
            // Without a complete load the switches still hold XML defaults, and saving them would
            // overwrite the stored settings.
            if (this.settingsLoaded) {
                saveSettings();
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The click listener is attached on each resume; outside the app the preference was
            // removed and nothing is attached.
            Preference setAsWallpaper = findPreference("set_as_wallpaper");
            if (setAsWallpaper != null) {
                setAsWallpaper.setOnPreferenceClickListener(this);
            }
        }

        /**
         * Copies stored settings into the preferences. It returns early, before any switch is set,
         * when the home location has no info. In that case the switches keep their XML defaults
         * and settingsLoaded stays false, so onPause does not save them.
         */
        private void loadSettings() {

            SwitchPreferenceCompat animations = (SwitchPreferenceCompat) findPreference("enable_animations");
            animations.setChecked(WallpaperSettings.isDynamic());

            Preference landscape = findPreference("landscape");
            LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
            String id = locationManager.resolveId(Location.ID_HOME);
            if (LocationInfoCollection.geti().get(id) == null) return;
            // With no stored landscape, the home location's landscape is used and marked default.
            // So an empty store and home landscape X give selection (X, true), a "(Default)"
            // suffix and no preselected id in the organizer.
            boolean defaultLandscapeEnabled = false;
            String landscapeId = WallpaperSettings.getSelectedLandscapeId();
            if (landscapeId == null) {
                landscapeId = Host.getInstance().getModel().getLandscapeIdForLocation(Location.ID_HOME);
                defaultLandscapeEnabled = true;
            }
            LandscapeInfo info = null;
            if (landscapeId != null) info = LandscapeInfoCollection.geti().get(landscapeId);
            landscapeSelection = new LandscapeSelection(landscapeId, defaultLandscapeEnabled);
            // Summary is the localized manifest name, with " (Default)" appended when default;
            // without a manifest it is "Default" or empty.
            String landscapeTitle = "";
            if (info != null && info.getManifest() != null) {
                landscapeTitle = RsLocale.localize(info.getManifest().getName());
                if (defaultLandscapeEnabled) {
                    landscapeTitle +=  " (" + RsLocale.localize("Default") + ")";
                }
            } else {
                if (defaultLandscapeEnabled) {
                    landscapeTitle =  "Default";
                }
                // Remote landscape without a loaded manifest, load it and refresh afterwards
                if (landscapeId != null && (landscapeId.startsWith("http") || landscapeId.startsWith("https"))) {
                    // Only one manifest load at a time. While one runs, this returns before the
                    // remaining switches are set and before settingsLoaded is set.
                    if (this.manifestTask != null) return;
                    LandscapeManifestLoadTask task = new LandscapeManifestLoadTask(landscapeId);
                    // When the load ends, manifestListener clears manifestTask and, on success,
                    // calls loadSettings again so the summary can show the manifest name.
                    task.onFinishSignal.add(manifestListener);
                    this.manifestTask = task;
                    task.start();
                }
            }
            landscape.setSummary(landscapeTitle);

            SwitchPreferenceCompat parallax = (SwitchPreferenceCompat) findPreference("parallax_effect");
            parallax.setChecked(WallpaperSettings.isParallaxEnabled());

            SwitchPreferenceCompat darkGlass = (SwitchPreferenceCompat) findPreference("darkGlass");
            darkGlass.setChecked(WallpaperSettings.isDarkGlass());

            SwitchPreferenceCompat centered = (SwitchPreferenceCompat) findPreference("centered");

            centered.setChecked(WallpaperSettings.isCentered());


            // Shift is the inverse of full screen, so shift enabled shows the full-screen switch
            // unchecked.
            boolean v = WallpaperSettings.isShiftEnabled();

            SwitchPreferenceCompat fullScreen = (SwitchPreferenceCompat) findPreference("full_screen");
            if (fullScreen != null) fullScreen.setChecked(!v);

            SoundPreference sound = (SoundPreference) findPreference("sound");
            // Volume is stored as a fraction and shown as a percent. For example, 0.35 becomes 35.
            // Rounded, as the product can fall just under the percent (0.59 gives 58.999996).
            int sv = Math.round(WallpaperSettings.getVolume()*100);
            sound.setValue(sv);


            // The show_weather switch maps to inspector visibility in InspectorSettings, not to
            // WallpaperSettings.
            SwitchPreferenceCompat flagsSwitch = (SwitchPreferenceCompat) findPreference("show_weather");
            flagsSwitch.setChecked(InspectorSettings.isInspectorVisible());
            // Set only after every switch is filled; the early returns above leave it unchanged.
            this.settingsLoaded = true;
        }

        /**
         * Writes each switch back to WallpaperSettings or InspectorSettings, then calls apply on
         * the main-thread Options.
         */
        private void saveSettings() {
            SwitchPreferenceCompat animations = (SwitchPreferenceCompat) findPreference("enable_animations");
            WallpaperSettings.setDynamic(animations.isChecked());

            SwitchPreferenceCompat parallax = (SwitchPreferenceCompat) findPreference("parallax_effect");
            WallpaperSettings.setParallaxEnabled(parallax.isChecked());

            SwitchPreferenceCompat darkGlass = (SwitchPreferenceCompat) findPreference("darkGlass");
            WallpaperSettings.setDarkGlass(darkGlass.isChecked());

            SwitchPreferenceCompat centered = (SwitchPreferenceCompat) findPreference("centered");
            WallpaperSettings.setCentered(centered.isChecked());

            SwitchPreferenceCompat fullScreen = (SwitchPreferenceCompat) findPreference("full_screen");
            // note: in confusing way, there is shift turned on, it means full screen is off. So we need to invert.
            if (fullScreen != null) WallpaperSettings.setShiftEnabled(!fullScreen.isChecked());

            SwitchPreferenceCompat flagsSwitch = (SwitchPreferenceCompat) findPreference("show_weather");
            InspectorSettings.setInspectorVisible(flagsSwitch.isChecked());

            SoundPreference sound = (SoundPreference) findPreference("sound");
            // Integer percent divided as a float, so 35 becomes 0.35, the reverse of loadSettings.
            WallpaperSettings.setVolume(sound.getValue()/100f);
            sound.release();

            Options options = Options.getOnMainThread();
            options.apply();

        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            // Vote opens the purchase URL. If no activity handles it, a fixed store URL is tried,
            // and if that fails too the first exception is logged.
            if ("vote".equalsIgnoreCase(key)) {
                String url = HostConfig.getPurchaseUrl();
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e1) {
                        Logger.logException(e);
                    }
                }
            } else if ("about".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                // CLEAR_TOP brings an About screen already in the task to the front, clearing
                // activities above it, instead of stacking a second one.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if ("landscape".equalsIgnoreCase(key)) {
                openLandscapeOrganizer();
            }
            // Checked apart from the chain above: only set-as-wallpaper reports the click handled,
            // returning result code 7 to the caller and closing. Every other key returns false
            // after its action.
            if ("set_as_wallpaper".equalsIgnoreCase(key)) {
                getActivity().setResult(7);
                getActivity().finish();
                return true;
            } else {
                return false;
            }
        }

        /**
         * Started from the activity, not the fragment, so the result arrives in the activity's
         * onActivityResult under request code 1. The stored id is preselected only when the user
         * chose it, not when it was the default.
         */
        private void openLandscapeOrganizer() {
            Intent intent = new Intent();
            LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
            String id = locationManager.resolveId(Location.ID_HOME);
            // Both the raw home id and its resolved form are passed.
            intent.putExtra("locationId", Location.ID_HOME);
            intent.putExtra("resolvedLocationId", id);
            intent.putExtra("openEnabled", true);
            intent.putExtra("extra_show_default_landscape", true);
            intent.putExtra("extra_landscape_selection_mode", true);
            if (landscapeSelection != null && !landscapeSelection.isDefault) {
                intent.putExtra("selectedLandscapeId", landscapeSelection.landscapeId);
            }
            intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
            getActivity().startActivityForResult(intent, 1);
        }

        /**
         * Takes the task before clearing the field, detaches itself and clears manifestTask, so
         * the loadSettings call below may start a new load. A failed load leaves the summary as it
         * was.
         */
        private EventListener manifestListener = new EventListener() {
            @Override
            public void onEvent(Event sender0) {
                BaseTask task = manifestTask;
                manifestTask.onFinishSignal.remove(manifestListener);
                manifestTask = null;
                if (!task.isSuccess()) return;
                loadSettings();
            }
        };

        /**
         * What loadSettings showed: the landscape id, and whether it came from the home location's
         * default rather than a stored choice.
         */
        private static class LandscapeSelection {
            public String landscapeId;
            public boolean isDefault;

            public LandscapeSelection(String landscapeId, boolean isDefault) {
                this.landscapeId = landscapeId;
                this.isDefault = isDefault;
            }
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // Hardware volume keys adjust the music stream while this screen is open.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.setTitle(RsLocale.localize("Wallpaper"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return createSettingsFragment(savedInstanceState);
    }

    /**
     * Subclasses can override this to return their own SettingsFragment.
     */
    protected SettingsFragment createSettingsFragment(Bundle savedInstanceState) {
        return new SettingsFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are ignored when canFinish is false, and for any request other than the
        // organizer's code 1.
        if (!canFinish()) return;
        if (requestCode != 1) return;
        handleLandscapeResult(resultCode, data);
    }

    public void handleLandscapeResult(int resultCode, Intent data) {
        if (data == null) {
            Logger.logSevere("onLandscapeOrganizerFinish(), intent is null, skipped");
            return;
        }

        // Only RESULT_OK (-1) carries a selection; a null intent was already logged as severe
        // before the code is checked.
        if (resultCode != -1) return;
        String landscapeId = data.getStringExtra("selectedLandscapeId");
        importLandscape(landscapeId);
    }

    private void importLandscape(String landscapeId) {
        // A content: URI is copied in by a LandscapeImportTask behind the progress dialog, and the
        // saved id is the task's result URI. Any other id is saved as is and the fragment is
        // reloaded at once.
        if (FileUtil.isUrl(landscapeId) && landscapeId.startsWith("content:")) {
            importTask = new LandscapeImportTask(Uri.parse(landscapeId));
            importTask.onFinishSignal.add(importListener);
            showProgress();
            importTask.start();
        } else {
            saveLandscapeId(landscapeId);
            ((SettingsFragment)getHostedFragment()).loadSettings();
        }

    }

    private void saveLandscapeId(String landscapeId) {
        // Equal ids, or both null, change nothing, so Options is not invalidated or applied for a
        // no-op.
        if (CoreUtil.equalsNullSafe(WallpaperSettings.getSelectedLandscapeId(), landscapeId)) return;
        WallpaperSettings.setSelectedLandscapeId(landscapeId);
        Options.getOnMainThread().invalidate();
        Options.getOnMainThread().apply();
    }

    private void showProgress() {
        // Made only when none is showing, and not cancelable, so the user cannot dismiss it while
        // the import runs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(RsLocale.localize("Please wait..."));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog == null) return;
        // Clearing the field lets the next import show a fresh dialog.
        progressDialog.cancel();
        progressDialog = null;
    }
}
