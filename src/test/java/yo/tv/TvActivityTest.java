/*
 * Launches the TV app with the first local server place as home and checks the whole start. The
 * model's location must resolve to that place's gn: id, and the stage must show the landscape the
 * host model assigns to the location. Current weather must arrive with a real temperature, and the
 * splash view must be gone.
 */
package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import localserver.LocalServer;
import yo.app.R;
import yo.lib.model.location.Location;
import yo.tv.searchorb.TvScreen;

public class TvActivityTest extends TvTestSupport {

    @Test
    public void showsTheHomeLandscapeAndWeather() throws Exception {
        LocalServer.Place home = LocalServer.getPlaces().get(0);
        setHome(home);
        launch();
        Location location = tv.getController().getModel().getLocation();
        assertEquals("gn:" + home.id, location.getResolvedId());
        TvScreen screen = (TvScreen) tv.getController().getView().screen;
        assertEquals(host.getModel().getLandscapeIdForLocation(location.getId()), screen.yoStage.getLandscape().info.getId());
        // Weather loads after launch, so the test waits for it before reading the temperature; NaN
        // would mean no value.
        waitUntil(() -> location.weather.current.weather.have);
        assertFalse(Float.isNaN(location.weather.current.weather.temperature.getValue()));
        assertEquals(View.GONE, tv.getView().findViewById(R.id.splash_view).getVisibility());
        // a home is set: the search menu has the focus, not the orb
        assertTrue(screen.getSearchMenu().getDefaultButton().isFocused());
    }
}
