package yo.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import rs.lib.time.Moment;

public class BackTest extends MainTestSupport {
    @Test
    public void backReturnsToLiveTimeThenLeaves() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        launch(null);
        Moment moment = fragment.getMainController().getModel().getMomentModel().moment;
        drag(WIDTH * 0.75f, HEIGHT * 0.6f, WIDTH * 0.25f, HEIGHT * 0.6f);
        assertFalse(moment.isLive());

        activity.onBackPressed();
        waitUntil(moment::isLive);
        assertFalse(activity.isFinishing());

        // live and nothing open: the full edition shows no exit ad, Back leaves
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
