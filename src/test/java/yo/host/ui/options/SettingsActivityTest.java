/*
 * Opens the root settings screen on a loaded host and checks that every option row is visible and
 * titled and that upgrade is hidden. It then changes units and sound and checks that both reach
 * the running settings and, once the screen is paused, the written options.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import rs.lib.unit.UnitManager;
import yo.host.build.settings.SoundSettings;
import yo.host.ui.ScreensTestSupport;

/**
 * The root settings screen as MainFragment.openOptionsActivity opens it (request 4): it shows its
 * options, and a units and a sound change are saved in options.json (the result codes: see
 * SettingsResultToMainScreenTest).
 */
public class SettingsActivityTest extends ScreensTestSupport {

    @Test
    public void showsOptionsAndSavesChanges() throws Exception {
        loadWithHome();
        ActivityController<SettingsActivity> controller = open(SettingsActivity.class, new Intent(host, SettingsActivity.class));
        SettingsActivity activity = controller.get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getHostedFragment();
        // Each key must exist in the hosted preference fragment; a missing one fails here with a
        // NullPointerException rather than an assertion.
        for (String key : new String[]{"units", "sound", "weather", "notifications", "widgets", "wallpaper", "daydream", "advanced", "about"}) {
            assertTrue(key, settings.findPreference(key).isVisible());
            assertFalse(key, settings.findPreference(key).getTitle().toString().isEmpty());
        }
        // the edition Host sets is the unlimited one: nothing to upgrade to
        assertFalse(settings.findPreference("upgrade").isVisible());

        ListPreference units = (ListPreference) settings.findPreference("units");
        // setValue does not call the change listener, so the test calls it first; true means the
        // listener accepted imperial.
        assertTrue(units.callChangeListener("imperial"));
        units.setValue("imperial");
        assertEquals("imperial", UnitManager.getInstance().getUnitSystem().getId());
        ((SoundPreference) settings.findPreference("sound")).setValue(30);
        // The screen is paused before the saved volume and the written options are checked.
        controller.pause();
        // The sound row's value 30 reaches the sound settings as a volume of 0.3.
        assertEquals(0.3f, SoundSettings.getVolume(), 0.001f);
        JSONObject saved = savedOptions("imperial");
        assertEquals(0.3, saved.getJSONObject("sound").getDouble("volume"), 0.001);
    }
}
