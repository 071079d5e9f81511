/*
 * Checks the "set_as_wallpaper" row of the wallpaper settings screen. The screen is built twice
 * through Robolectric, once from a plain intent and once with the "inApp" extra set, and the
 * hosted preference fragment of each is inspected.
 */
package yo.wallpaper;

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

public class WallpaperSetAsTest extends WallpaperTestSupport {
    /**
     * Opened from the app, the wallpaper settings offer "Set As Wallpaper", which ends the screen
     * with result 7 (the main screen then opens the live-wallpaper picker); opened from the system
     * picker, the row is not there.
     */
    @Test
    public void setAsWallpaperReturnsResult7() throws Exception {
        setHome("2640729", new JSONObject());
        // setup() creates, starts and resumes each activity before its fragment is read, and
        // idleMain then lets queued main-thread work finish.
        ActivityController<WallpaperSettingsActivity> outside = Robolectric.buildActivity(WallpaperSettingsActivity.class,
                new Intent(host, WallpaperSettingsActivity.class)).setup();
        idleMain();
        // Without the "inApp" extra the row is never added, so findPreference returns null.
        assertNull(((PreferenceFragmentCompat) outside.get().getHostedFragment()).findPreference("set_as_wallpaper"));

        ActivityController<WallpaperSettingsActivity> inApp = Robolectric.buildActivity(WallpaperSettingsActivity.class,
                new Intent(host, WallpaperSettingsActivity.class).putExtra("inApp", true)).setup();
        idleMain();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) inApp.get().getHostedFragment();
        assertEquals("Set As Wallpaper", screen.findPreference("set_as_wallpaper").getTitle().toString());
        // Clicking the row must both finish the activity and set result 7; the result code is read
        // from the activity's shadow, since no calling activity receives it here.
        screen.findPreference("set_as_wallpaper").performClick();
        assertTrue(inApp.get().isFinishing());
        assertEquals(7, shadowOf(inApp.get()).getResultCode());
    }
}
