package yo.lib.yogl.ui.timeBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import rs.lib.App;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.text.cache.TextField;
import rs.lib.time.TimeFormat;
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
        long afternoon = TimeUtils.floorToDay(now) + 15 * 3600 * 1000L;
        TimeUtils.setGmtCorrectionMinutes((int) ((afternoon - now) / 60000));
        try {
            onGl(() -> bar.getTimeLayer().invalidateAll());
            frame();
            // 00:00, 06:00, 12:00, 18:00 and 24:00 are all hours away from the live mark
            DisplayObjectContainer labels = bar.getTimeLayer().getLabelsContainer();
            for (int i = 0; i < labels.children.size(); i++) {
                assertTrue(labels.getChildAt(i).name, labels.getChildAt(i).isVisible());
            }
            // a switch to 12-hour time relabels the bar: midnight at its end reads 12 am, not 24:00
            TimeFormat appFormat = App.getInstance().getTimeFormat();
            onGl(() -> App.getInstance().setTimeFormat(TimeFormat.parse("h:mm")));
            frame();
            // read before the format is put back: its relabelling runs on the GL thread at once
            assertEquals("12 am", ((TextField) labels.getChildByName("txt_4")).getText());
            onGl(() -> App.getInstance().setTimeFormat(appFormat));
        } finally {
            TimeUtils.setGmtCorrectionMinutes(0);
        }
    }
}
