package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import yo.lib.model.location.Location;

public class MainScreenTest extends MainTestSupport {
    @Test
    public void showsTheHomeLandscapeAndCurrentWeather() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        launch(null);
        Location location = fragment.getMainController().getModel().getLocation();
        assertEquals("gn:2640729", location.getResolvedId());
        assertEquals(host.getModel().getLandscapeIdForLocation(Location.ID_HOME), fragment.getMainController().getView().screen.yoStage.getLandscape().info.getId());
        waitUntil(() -> location.weather.current.weather.have);
        assertFalse(Float.isNaN(location.weather.current.weather.temperature.getValue()));
        assertTrue(fragment.getMainController().getView().screen.getSeaView().getSideButtons().getButton().isVisible());
    }
}
