/*
 * Checks the main screen after launch: the home is shown with its landscape, current weather and
 * the side button. Then a two-finger pinch zooms and pans the land, and Restore view undoes it.
 * pinch builds each two-pointer MotionEvent, hands it to the stage on the GL thread and draws a
 * frame.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import yo.app.alarm.RestoreViewController;
import yo.app.screen.PromptLayout;
import yo.lib.model.location.Location;
import yo.lib.yogl.stage.landscape.Landscape;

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
        assertTrue(fragment.getMainController().getView().screen.getPromptLayoutController().getSideButtons().getButton().isVisible());

        // one finger stays, the other moves off to twice their distance: the land zooms twice about the fingers and
        // follows their midpoint (20 px right), and "Restore view" undoes it
        Landscape landscape = fragment.getMainController().getView().screen.yoStage.getLandscape();
        PromptLayout prompt = fragment.getMainController().getView().screen.getPromptLayout();
        RestoreViewController restore = ReflectionHelpers.getField(fragment.getMainController().getView().screen, "restoreViewController");
        // the landscape comes in zoomed by 5% and settles
        waitUntil(() -> landscape.getZoom() == landscape.getDefaultTransform().scale);
        float zoom = landscape.getZoom();
        // This is the land-local x under the pinch's starting midpoint, (160 + 200) / 2 = 180. It
        // is used to check where that point ends up.
        float under = (180 - landscape.getLand().getX()) / landscape.getLand().getScale();
        assertFalse(restore.isShown());
        pinch(MotionEvent.ACTION_DOWN, 160, 400, 200, 400);
        // Pointer index 1 in the action bits means the second finger goes down.
        pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 400, 200, 400);
        // The second finger moves 4 px per step to 240. The fingers go from 40 px apart to 80, so
        // the zoom doubles, and their midpoint goes from 180 to 200.
        for (int i = 1; i <= 10; i++) pinch(MotionEvent.ACTION_MOVE, 160, 400, 200 + 4 * i, 400);
        assertTrue(prompt.isTransforming());
        assertTrue(restore.isShown());
        // The tolerance is 1% of the zoom.
        assertEquals(zoom * 2, landscape.getZoom(), zoom * 0.01f);
        // The land point that was under 180 now sits under the new midpoint 200, within 2 px.
        assertEquals(200, landscape.getLand().getX() + under * landscape.getLand().getScale(), 2);
        pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 400, 240, 400);
        pinch(MotionEvent.ACTION_UP, 160, 400, 240, 400);
        assertFalse(prompt.isTransforming());
        // Releasing the fingers does not hide Restore view; only the undo does.
        assertTrue(restore.isShown());
        // The click is dispatched on the GL thread, where the stage's events run.
        onGl(() -> restore.getUndoButton().onClick.dispatch(null));
        waitUntil(() -> landscape.getZoom() == zoom);
        assertFalse(restore.isShown());
    }

    /**
     * A touch of two fingers on the stage, as the surface view hands it over (GL thread).
     */
    private void pinch(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] at = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0];
            coords[i].y = at[i][1];
        }
        // DOWN and UP carry only the first finger, at x0, y0; the other actions carry both.
        int count = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
        onGl(() -> {
            long t = SystemClock.uptimeMillis();
            fragment.getMainController().getView().getStage().handleMotionEvent(
                    MotionEvent.obtain(t, t, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0), t);
        });
        // A frame after each event lets the stage apply it.
        frame();
    }
}
