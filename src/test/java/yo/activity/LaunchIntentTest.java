package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;

import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.SkyLandscape;

public class LaunchIntentTest extends MainTestSupport {
    @Test
    public void intentsOpenTheirLocationDateAndLandscape() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        // a location the app does not know yet: its info is downloaded on the way
        launch(new Intent().putExtra("locationId", "2643743"));
        assertEquals("gn:2643743", fragment.getMainController().getModel().getLocation().getResolvedId());

        // a date, while the app runs
        controller.pause();
        controller.newIntent(new Intent().putExtra("date", "2030-07-15"));
        controller.resume();
        Moment moment = fragment.getMainController().getModel().getMomentModel().moment;
        waitUntil(() -> !moment.isLive());
        assertEquals(TimeUtils.parseDate("2030-07-15"), TimeUtils.floorToDay(moment.getLocalTime()));

        // a landscape to preview
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse(SkyLandscape.ID)));
        controller.resume();
        YoStage stage = fragment.getMainController().getView().screen.yoStage;
        waitUntil(() -> SkyLandscape.ID.equals(stage.getLandscape().info.getId()));
        assertTrue(stage.landscapePreview);
    }
}
