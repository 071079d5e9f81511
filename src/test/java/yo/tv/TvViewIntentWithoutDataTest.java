/*
 * Checks that a VIEW intent with no data, delivered to the running TvActivity through newIntent,
 * leaves the model's location at the home set before launch.
 */
package yo.tv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

import localserver.LocalServer;

/**
 * A VIEW intent from the TV system search with no data leaves the shown location as it is.
 */
public class TvViewIntentWithoutDataTest extends TvTestSupport {

    @Test
    public void aViewIntentWithoutDataKeepsTheLocation() throws Exception {
        LocalServer.Place home = LocalServer.getPlaces().get(0);
        setHome(home);
        launch();
        tvController.newIntent(new Intent(Intent.ACTION_VIEW));
        // One frame so any handling of the intent has run before the check.
        frame();
        assertEquals("gn:" + home.id, tv.getController().getModel().getLocation().getResolvedId());
    }
}
