/*
 * Checks that the engine's visibility drives its stage and its sound. The wallpaper options set a
 * volume of 0.5; the test then hides and shows the engine and, after each change, polls the
 * stage's play state on the GL thread.
 */
package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

import yo.lib.yogl.landscape.LandscapeIds;

public class WallpaperVisibilityTest extends WallpaperTestSupport {
    /**
     * Hidden, the engine puts its stage to sleep and mutes it; shown again, it plays.
     */
    @Test
    public void hiddenEnginePausesAndShownResumes() throws Exception {
        setHome("2640729", new JSONObject().put("wallpaper", new JSONObject().put("selectedLandscapeId", LandscapeIds.VALLEY)
                .put("sound", new JSONObject().put("volume", 0.5))));
        startEngine();
        assertEquals(0.5f, engine.getSound().getVolume(), 0.001f);
        engine.onVisibilityChanged(false);
        waitUntil(() -> !onGl(() -> stage().getStageModel().isPlay()));
        // Hiding sets the sound volume to 0, and showing the engine again restores the configured
        // 0.5 rather than leaving it muted.
        assertEquals(0f, engine.getSound().getVolume(), 0.001f);
        engine.onVisibilityChanged(true);
        waitUntil(() -> onGl(() -> stage().getStageModel().isPlay()));
        assertEquals(0.5f, engine.getSound().getVolume(), 0.001f);
        // After showing, the engine itself must no longer report paused, not only its stage.
        assertFalse(engine.isPaused());
    }
}
