/*
 * Checks that a downward drag on the lower part of the landscape starts a new weather task for the
 * home location, once its first current weather has arrived.
 */
package yo.activity;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import yo.lib.model.location.Location;

public class PullToRefreshTest extends MainTestSupport {
    @Test
    public void pullingTheLandscapeDownDownloadsTheWeatherAgain() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        launch(null);
        Location location = fragment.getMainController().getModel().getLocation();
        waitUntil(() -> location.weather.current.weather.have);
        // A one-element array lets the listener lambda set a flag that the wait loop reads,
        // because captured locals must be effectively final.
        final boolean[] loading = new boolean[1];
        onGl(() -> location.weather.current.onNewTask.add(e -> loading[0] = true));

        drag(WIDTH / 2, HEIGHT * 0.6f, WIDTH / 2, HEIGHT * 0.6f + 150);

        waitUntil(() -> loading[0]);
        assertTrue(loading[0]);
    }
}
