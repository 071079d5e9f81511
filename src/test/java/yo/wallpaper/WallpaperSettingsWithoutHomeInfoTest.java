/*
 * Writes an options file with a local server url and with parallax, dark glass and centring turned
 * on, then waits until the host has loaded. Home is then fixed to a place whose info is not
 * downloaded. The settings screen is set up and paused with no change made, and the three stored
 * settings must still read true.
 */
package yo.wallpaper;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;

import localserver.LocalServer;

import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.wallpaper.settings.WallpaperSettings;

public class WallpaperSettingsWithoutHomeInfoTest extends WallpaperTestSupport {
    /**
     * The settings screen opened and left before the home location's info is known keeps the
     * stored wallpaper settings (parallax, dark glass, centred) as they were.
     */
    @Test
    public void leavingTheScreenKeepsStoredSettings() throws Exception {
        JSONObject options = new JSONObject()
                .put("debug", new JSONObject().put("serverUrl", LocalServer.getUrl()))
                .put("wallpaper", new JSONObject().put("parallax", new JSONObject().put("enabled", true))
                        .put("darkGlass", true).put("centered", true));
        // The options file goes into the host's files directory before the test waits for the
        // load.
        try (FileWriter w = new FileWriter(new File(host.getFilesDir(), "options.json"))) {
            w.write(options.toString());
        }
        // A one-element array lets the lambda set a flag that the polling loop can read.
        final boolean[] loaded = new boolean[1];
        host.runWhenLoaded(() -> loaded[0] = true);
        waitUntil(() -> loaded[0]);
        // the home is known, its info not downloaded yet
        LocationManager manager = host.getModel().getLocationManager();
        // The second place the local server lists; the next line asserts that its info is not in
        // the collection.
        manager.setFixedHomeId("gn:" + LocalServer.getPlaces().get(1).id);
        assertNull(LocationInfoCollection.geti().get(manager.resolveHomeId()));

        ActivityController<WallpaperSettingsActivity> controller = Robolectric.buildActivity(WallpaperSettingsActivity.class,
                new Intent(host, WallpaperSettingsActivity.class)).setup();
        idleMain();
        // Pausing is where the screen saves; since nothing was touched, the stored values must
        // come through unchanged.
        controller.pause();

        assertTrue(WallpaperSettings.isParallaxEnabled());
        assertTrue(WallpaperSettings.isDarkGlass());
        assertTrue(WallpaperSettings.isCentered());
    }
}
