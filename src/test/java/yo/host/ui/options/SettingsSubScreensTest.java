/*
 * Walks three sub-screens in turn on one loaded host: notifications, advanced and debug. Each
 * toggle is clicked as a user would click it. The test then checks the static settings class and
 * the options written to disk, pausing the controller before any check that needs the change
 * written.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import yo.host.build.settings.DebugSettings;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.NotificationSettings;
import yo.host.ui.ScreensTestSupport;
import yo.lib.android.BaseYoActivity;

/**
 * The notification, advanced and debug settings screens: each shows its options, a switch
 * changed there is saved in options.json; Advanced's "Send report" ends with result 5.
 */
public class SettingsSubScreensTest extends ScreensTestSupport {

    /**
     * Every one of these screens hosts a preference fragment; the cast fails if a screen hosts
     * anything else.
     */
    private PreferenceFragmentCompat settings(ActivityController<? extends BaseYoActivity> controller) {
        return (PreferenceFragmentCompat) controller.get().getHostedFragment();
    }

    @Test
    public void switchesAreSavedInOptions() throws Exception {
        loadWithHome();

        ActivityController<NotificationSettingsActivity> notifications = open(NotificationSettingsActivity.class, new Intent(host, NotificationSettingsActivity.class));
        PreferenceFragmentCompat screen = settings(notifications);
        for (String key : new String[]{"show", "show_forecast", "show_on_lock_screen", "theme", "enable_landscape_notification"}) {
            assertFalse(key, screen.findPreference(key).getTitle().toString().isEmpty());
        }
        // Notifications start enabled on this host, so the click that follows turns them off.
        assertTrue(NotificationSettings.isEnabled());
        screen.findPreference("show").performClick();
        assertFalse(NotificationSettings.isEnabled());
        // Turning show off must also disable the forecast option.
        assertFalse(screen.findPreference("show_forecast").isEnabled());
        assertFalse(savedOptions("\"enable\":false").getJSONObject("notification").getBoolean("enable"));

        ActivityController<AdvancedActivity> advanced = open(AdvancedActivity.class, new Intent(host, AdvancedActivity.class));
        screen = settings(advanced);
        assertEquals("I want to have fun", screen.findPreference("fun").getTitle().toString());
        // Earlier tests in this JVM may leave the fun flag either way, so the test reads it and
        // expects the opposite after the click.
        boolean fun = GeneralSettings.isFunEnabled();
        screen.findPreference("fun").performClick();
        advanced.pause();
        assertEquals(!fun, GeneralSettings.isFunEnabled());
        // The expected text is built from the flipped value, so with fun false before the click it
        // looks for "fun":{"enabled":true.
        JSONObject saved = savedOptions("\"fun\":{\"enabled\":" + !fun);
        assertEquals(!fun, saved.getJSONObject("fun").getBoolean("enabled"));
        // Resumed again before Send report is clicked, because the screen was paused for the save
        // check.
        advanced.resume();
        screen.findPreference("send_report").performClick();
        assertTrue(advanced.get().isFinishing());
        assertEquals(5, shadowOf(advanced.get()).getResultCode());

        ActivityController<DebugSettingsActivity> debug = open(DebugSettingsActivity.class, new Intent(host, DebugSettingsActivity.class));
        settings(debug).findPreference("fps_counter").performClick();
        debug.pause();
        assertTrue(DebugSettings.getFpsCounter());
        // The returned options are not used; the call only reads back the written options after
        // the debug change.
        savedOptions("fps");
    }
}
