/*
 * Checks that once both tutorials are complete but the landscape button has never been tapped, the
 * landscape collection guide is current. After its delay, that guide attaches a guide controller
 * to the prompt layout's guide button.
 */
package yo.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

import yo.activity.guide.LandscapeCollectionGuide;
import yo.host.build.settings.GeneralSettings;

public class LandscapeGuideTest extends MainTestSupport {
    @Test
    public void afterTheTutorialsTheLandscapeButtonIsPointedOut() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        GeneralSettings.setTutorialComplete(true);
        GeneralSettings.setTutorialInspectorComplete(true);
        launch(null);
        assertTrue(fragment.getGuideManager().getCurrentGuide() instanceof LandscapeCollectionGuide);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // One frame after idling lets the guide's work reach the screen before the check.
        frame();
        assertNotNull(fragment.getMainController().getView().screen.getPromptLayoutController().getGuideButton().getGuideController());
    }
}
