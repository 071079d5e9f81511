/*
 * Checks the rate prompt in the free edition. With the tutorials done, the other hints marked as
 * seen and 29 launches recorded, launching makes the settings guide current. After its delay, that
 * guide shows the rate dialog, and tapping rate opens the purchase URL and records the click time.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import yo.activity.guide.GuideManager;
import yo.app.R;
import yo.host.build.HostConfig;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.SaleOffers;

public class GuidesTest extends MainTestSupport {
    @Test
    public void theFreeEditionAsksForARatingAtTheThirtiethLaunch() throws Exception {
        // the rate prompt is for the free edition only (Host() builds the unlimited one)
        HostConfig.edition = HostConfig.Edition.FREE;
        writeOptions(new JSONObject());
        setHome("2640729");
        GeneralSettings.setTutorialComplete(true);
        GeneralSettings.setTutorialInspectorComplete(true);
        GeneralSettings.markLandscapeButtonTapped();
        GeneralSettings.markHudSwipedUp();
        GeneralSettings.markHudSwipedDown();
        // 29 earlier launches make this launch the thirtieth.
        GeneralSettings.setLaunchCount(29);
        launch(null);
        assertTrue(fragment.getGuideManager().getCurrentGuide() instanceof GuideManager.SettingsGuide);

        // the guide waits 5 s, then the rate dialog shows and counts as seen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ShadowDialog returns the dialog shown last, here the rate dialog.
        assertTrue(dialog.isShowing());
        assertTrue(SaleOffers.isRateOfferSeen());

        dialog.findViewById(R.id.rate_button).performClick();
        // The rate button starts an activity whose data is the purchase URL.
        assertEquals(HostConfig.getPurchaseUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(GeneralSettings.getRateClickedTime() > 0);
    }
}
