/*
 * Checks that a started wallpaper engine resolves the home location to its prefixed id, shows the
 * landscape chosen in the options, reports the wallpaper as active and keeps its stage playing.
 */
package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import yo.lib.yogl.landscape.LandscapeIds;

public class WallpaperEngineTest extends WallpaperTestSupport {
    /**
     * The engine loads the home location and the landscape chosen for the wallpaper; its scene
     * moves on as the GL thread draws frames.
     */
    @Test
    public void engineShowsTheHomeLandscapeAndAnimates() throws Exception {
        setHome("2640729", new JSONObject().put("wallpaper", new JSONObject().put("selectedLandscapeId", LandscapeIds.VALLEY)));
        startEngine();
        assertEquals("gn:2640729", onGl(() -> engine.getModel().getLocation().getResolvedId()));
        assertEquals(LandscapeIds.VALLEY, landscapeId());
        assertTrue(host.isWallpaperActive());
        // The ticker's last tick time is read once and then polled on the GL thread until it
        // grows, which shows that frames keep being drawn after start-up.
        long tick = onGl(() -> stage().getStageModel().ticker.getLastTickTime());
        waitUntil(() -> onGl(() -> stage().getStageModel().ticker.getLastTickTime()) > tick);
        assertTrue(onGl(() -> stage().getStageModel().isPlay()));
    }
}
