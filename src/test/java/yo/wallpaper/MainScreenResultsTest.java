/*
 * Checks how the main screen reacts to a result coming back from the settings screen. The test
 * gives the dream-settings action an activity in the shadow package manager, writes empty options,
 * sets a home and launches the main screen through MainTestSupport. It then feeds the result
 * straight into the fragment and reads the next intent the activity started.
 */
package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;

import yo.activity.MainTestSupport;

public class MainScreenResultsTest extends MainTestSupport {
    /**
     * The settings screen (request 4) passes on "Set As Daydream" (6): the main screen opens the system's
     * dream settings (result 7, the wallpaper picker: SettingsResultToMainScreenTest).
     */
    @Test
    public void result6OpensDreamSettings() throws Exception {
        ResolveInfo dreamSettings = new ResolveInfo();
        dreamSettings.activityInfo = new ActivityInfo();
        dreamSettings.activityInfo.packageName = "com.android.settings";
        dreamSettings.activityInfo.name = "DreamSettings";
        // With an activity registered for the dream-settings action, an intent for that action has
        // a target to resolve to in the shadow package manager.
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_DREAM_SETTINGS), dreamSettings);
        writeOptions(new JSONObject());
        setHome("2640729");
        launch(null);

        // Request code 4 and result code 6 go directly to the fragment, so the settings screen is
        // never shown; the assertion reads only the action of the next started intent.
        fragment.onActivityResult(4, 6, null);
        assertEquals(Settings.ACTION_DREAM_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
