/*
 * Shifts the app clock to 15:00 in the time bar's zone, relays out the bar's time labels and
 * asserts that every label stays visible, undoing the clock correction at the end.
 */
package yo.lib.yogl.ui.timeBar;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.time.TimeUtils;
import yo.activity.MainTestSupport;

public class TimeStripAfternoonTest extends MainTestSupport {
    @Test
    public void liveAfternoonShowsTheMorningHours() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        launch(null);
        TimeBar bar = fragment.getMainController().getView().screen.getSunPanel().getTimeBar();
        // the clock at 15:00 in the bar's zone
        long now = TimeUtils.getNowInZone(bar.getMoment().getTimeZone());
        // The offset from now to 15:00 on the day returned by floorToDay, converted to whole
        // minutes, becomes the GMT correction; for example, a zone clock at 09:30 gives (15:00 −
        // 09:30) / 60000 ms = 330 minutes.
        long afternoon = TimeUtils.floorToDay(now) + 15 * 3600 * 1000L;
        TimeUtils.setGmtCorrectionMinutes((int) ((afternoon - now) / 60000));
        try {
            onGl(() -> bar.getTimeLayer().invalidateAll());
            frame();
            // 00:00, 06:00, 12:00, 18:00 and 24:00 are all hours away from the live mark
            DisplayObjectContainer labels = bar.getTimeLayer().getLabelsContainer();
            for (int i = 0; i < labels.children.size(); i++) {
                // The label's name is the failure message, so a hidden label is named in the
                // report.
                assertTrue(labels.getChildAt(i).name, labels.getChildAt(i).isVisible());
            }
        } finally {
            // Reset in finally, so a failed assertion does not leave the shifted clock in place
            // for later tests.
            TimeUtils.setGmtCorrectionMinutes(0);
        }
    }
}
