package yo.wallpaper;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import yo.lib.yogl.stage.landscape.SkyLandscape;

public class WallpaperMissingLandscapeTest extends WallpaperTestSupport {
    /**
     * A chosen landscape that cannot be loaded does not keep the wait screen up: the engine shows
     * the sky in its place, as the stage does when a later landscape change fails.
     */
    @Test
    public void unloadableLandscapeFallsBackToTheSky() throws Exception {
        setHome("2640729", new JSONObject().put("wallpaper", new JSONObject().put("selectedLandscapeId", "com.yowindow.missing")));
        startEngine();
        assertEquals(SkyLandscape.ID, landscapeId());
    }
}
