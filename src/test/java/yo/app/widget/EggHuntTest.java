package yo.app.widget;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import rs.lib.time.TimeUtils;

import yo.activity.MainTestSupport;
import yo.activity.guide.EggHuntGuide;
import yo.host.build.settings.GeneralSettings;

public class EggHuntTest extends MainTestSupport {
    @After
    public void resetClock() {
        TimeUtils.setOverrideGmt(0);
    }

    @Test
    public void theEggHuntShowsOnEaster() throws Exception {
        // Easter Sunday 2026
        TimeUtils.setOverrideGmt(TimeUtils.parseDate("2026-04-05") + 12 * 3600 * 1000L);
        writeOptions(new JSONObject());
        setHome("2640729");
        GeneralSettings.setTutorialComplete(true);
        GeneralSettings.setTutorialInspectorComplete(true);
        launch(null);

        assertTrue(fragment.getMainController().getView().screen.yoStage.getModel().eggHuntModel.isEnabled());
        assertTrue(fragment.getModeController().getCurrentGuide() instanceof EggHuntGuide);
        boolean widgetShown = false;
        for (Object child : fragment.getMainController().getView().screen.getThermometerView().children) {
            if (child instanceof EggHuntWidget) widgetShown = true;
        }
        assertTrue(widgetShown);
    }
}
