/*
 * Opens DreamSettingsActivity twice under Robolectric. The first time it is opened without the
 * inApp extra: set_as_daydream is absent, sound, full screen and night mode are changed, and the
 * activity is paused. The static DreamSettings getters must then return the new values. The second
 * time it is opened with inApp true: it shows the saved volume, and clicking set_as_daydream
 * finishes it with result code 6.
 */
package yo.daydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import yo.host.ui.options.SoundPreference;
import yo.wallpaper.WallpaperTestSupport;

public class DreamSettingsTest extends WallpaperTestSupport {
    /**
     * The daydream settings save sound, full screen and night mode when left; opened from the app
     * they offer "Set As Daydream", which ends the screen with result 6 (the main screen then opens
     * the system's dream settings). The volume comes back as set (0.53f * 100 is 52.999996).
     */
    @Test
    public void settingsAreSavedAndSetAsDaydreamReturnsResult6() throws Exception {
        setHome("2640729", new JSONObject());
        ActivityController<DreamSettingsActivity> outside = Robolectric.buildActivity(DreamSettingsActivity.class,
                new Intent(host, DreamSettingsActivity.class)).setup();
        idleMain();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) outside.get().getHostedFragment();
        // Without the inApp extra, the set_as_daydream preference is not on the screen at all.
        assertNull(screen.findPreference("set_as_daydream"));
        ((SoundPreference) screen.findPreference("sound")).setValue(53);
        // Each click is expected to leave its option on, since both getters are asserted true
        // afterwards.
        screen.findPreference("full_screen").performClick();
        screen.findPreference("night_mode").performClick();
        // The values are checked only after pause(), the lifecycle step the settings screen saves
        // on.
        outside.pause();
        assertEquals(0.53f, DreamSettings.getVolume(), 0.001f);
        assertTrue(DreamSettings.isFullscreen());
        assertTrue(DreamSettings.isNightMode());

        ActivityController<DreamSettingsActivity> inApp = Robolectric.buildActivity(DreamSettingsActivity.class,
                new Intent(host, DreamSettingsActivity.class).putExtra("inApp", true)).setup();
        idleMain();
        screen = (PreferenceFragmentCompat) inApp.get().getHostedFragment();
        assertEquals(53, ((SoundPreference) screen.findPreference("sound")).getValue());
        screen.findPreference("set_as_daydream").performClick();
        assertTrue(inApp.get().isFinishing());
        assertEquals(6, shadowOf(inApp.get()).getResultCode());
    }
}
