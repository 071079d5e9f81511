/*
 * Runs the main screen, lets it open settings, then carries the wallpaper sub-screen's result
 * through SettingsActivity by hand, since Robolectric does not pass results between activities
 * itself. The main controller is paused while settings is in front and resumed after the result
 * arrives, in the order the real screens see.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import yo.activity.MainTestSupport;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.WallpaperSettingsActivity;

/**
 * Settings as the main screen opens them (MainFragment.openOptionsActivity, request 4): the wallpaper
 * sub-screen's result 7 goes back through SettingsActivity to the main screen, which opens the live
 * wallpaper picker for this app's wallpaper service once it is resumed again.
 */
public class SettingsResultToMainScreenTest extends MainTestSupport {

    @Test
    public void settingsResultCodeReachesTheMainScreen() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        launch(null);

        fragment.openOptionsActivity();
        ShadowActivity main = shadowOf(activity);
        // The intent the main screen started is kept so that receiveResult can match the result to
        // its request later.
        Intent request = main.getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), request.getComponent().getClassName());
        controller.pause();

        // setup runs the settings screen through create, start, resume and visible with the main
        // screen's own intent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        ((PreferenceFragmentCompat) settings.getHostedFragment()).findPreference("wallpaper").performClick();
        Intent wallpaper = shadowOf(settings).getNextStartedActivity();
        assertEquals(WallpaperSettingsActivity.class.getName(), wallpaper.getComponent().getClassName());
        // Delivers 7 to settings as the wallpaper screen's result; settings must pass that code on
        // as its own result.
        shadowOf(settings).receiveResult(wallpaper, 7, null);
        assertEquals(7, shadowOf(settings).getResultCode());

        main.receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // The picker is expected only after resume, so it is looked for after this call.
        controller.resume();
        Intent picker = main.getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        assertEquals(new ComponentName(host, Wallpaper.class), picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }
}
