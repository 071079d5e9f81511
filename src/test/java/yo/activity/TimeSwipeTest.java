/*
 * Checks that a horizontal drag over the landscape moves the displayed moment forward and out of
 * live mode. After one frame, the stage's sun azimuth must differ by more than a degree and the
 * LIVE button must be visible.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import rs.lib.time.Moment;

public class TimeSwipeTest extends MainTestSupport {
    @Test
    public void swipingAcrossTheLandscapeMovesTheMoment() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        launch(null);
        Moment moment = fragment.getMainController().getModel().getMomentModel().moment;
        long before = moment.getGmt();
        yo.lib.yogl.stage.model.YoStageModel scene = fragment.getMainController().getView().screen.yoStage.getModel();
        double sunBefore = scene.getAstro().sunMoonState.sunPoint.azimuth;

        // right to left over half the width: six hours on
        drag(WIDTH * 0.75f, HEIGHT * 0.6f, WIDTH * 0.25f, HEIGHT * 0.6f);

        assertFalse(moment.isLive());
        // The shift must be 6 h = 21,600,000 ms, with a tolerance of one minute (60,000 ms) either
        // way.
        assertEquals(6 * 3600 * 1000L, moment.getGmt() - before, 60 * 1000L);
        // the scene follows: the sun stands elsewhere, and the LIVE button offers the way back
        frame();
        assertTrue(Math.abs(scene.getAstro().sunMoonState.sunPoint.azimuth - sunBefore) > 1);
        assertTrue(fragment.getMainController().getView().screen.getLiveButtonController().getButton().isVisible());
    }
}
