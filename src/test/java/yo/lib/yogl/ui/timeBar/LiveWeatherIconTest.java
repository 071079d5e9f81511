/*
 * Launches the main screen with default options and a home set, waits for the live icon in the
 * time bar's weather layer, then relays out the layer on the GL thread and checks the icon is
 * still visible.
 */
package yo.lib.yogl.ui.timeBar;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import yo.activity.MainTestSupport;

public class LiveWeatherIconTest extends MainTestSupport {
    @Test
    public void liveWeatherStaysOnTheBarAfterALayout() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        launch(null);
        WeatherLayer layer = fragment.getMainController().getView().screen.getSunPanel().getTimeBar().getWeatherLayer();
        waitUntil(() -> layer.getChildByName("icon_live") != null);

        // the forecast arrives or the minute ticks: the layer is laid out again
        onGl(() -> layer.invalidate());
        // One frame draws the invalidated layer, so visibility is read after the relayout has been
        // applied.
        frame();
        assertTrue(layer.getChildByName("icon_live").isVisible());
    }
}
