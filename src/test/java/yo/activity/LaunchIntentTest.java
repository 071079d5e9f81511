/*
 * Checks what a launch or a new intent opens: a location by id, a date, a landscape preview from a
 * view URI, a place given as JSON data, a time without seconds, and a fresh start with an unknown
 * id. Each new intent comes between pause and resume. The last part builds a second activity, so
 * startSurface is overridden to start each new surface view's renderer.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import rs.lib.display.SceneRenderer;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;

import yo.app.stage.AppSurfaceView;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.SkyLandscape;

public class LaunchIntentTest extends MainTestSupport {
    /**
     * The surface view whose renderer already got its surface callbacks; it is null until the
     * first launch.
     */
    private AppSurfaceView startedSurface;

    @Test
    public void intentsOpenTheirLocationDateAndLandscape() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        // a location the app does not know yet: its info is downloaded on the way
        launch(new Intent().putExtra("locationId", "2643743"));
        assertEquals("gn:2643743", fragment.getMainController().getModel().getLocation().getResolvedId());

        // a date, while the app runs
        controller.pause();
        controller.newIntent(new Intent().putExtra("date", "2030-07-15"));
        controller.resume();
        Moment moment = fragment.getMainController().getModel().getMomentModel().moment;
        waitUntil(() -> !moment.isLive());
        // Only the day is compared: the local time falls on the given date, at any time of day.
        assertEquals(TimeUtils.parseDate("2030-07-15"), TimeUtils.floorToDay(moment.getLocalTime()));

        // a landscape to preview
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse(SkyLandscape.ID)));
        controller.resume();
        YoStage stage = fragment.getMainController().getView().screen.yoStage;
        waitUntil(() -> SkyLandscape.ID.equals(stage.getLandscape().info.getId()));
        assertTrue(stage.landscapePreview);

        // a place the running app does not know yet (JSON data): downloaded before it is shown
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse("{\"geoname_id\":\"1850147\"}")));
        controller.resume();
        LocationManager manager = host.getModel().getLocationManager();
        // The wait is on the manager's selection first, because the place is downloaded before it
        // is shown.
        waitUntil(() -> "gn:1850147".equals(manager.resolveId(manager.getSelectedId())));
        Location location = fragment.getMainController().getModel().getLocation();
        assertEquals("gn:1850147", location.getResolvedId());
        assertEquals("Tokyo", location.getInfo().getName());

        // a time without seconds
        controller.pause();
        controller.newIntent(new Intent().putExtra("time", "2026-12-15T18:20"));
        controller.resume();
        // 18:20 is read as 18:20:00, and the wait lasts until the moment holds exactly that
        // instant.
        waitUntil(() -> moment.getLocalTime() == TimeUtils.parseDateTime("2026-12-15T18:20:00"));

        // a new start with an id the server does not know and a landscape id: the previous place, the
        // landscape as a preview
        controller.pause().stop().destroy();
        launch(new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse(SkyLandscape.ID)).putExtra("locationId", "9999999"));
        for (int i = 0; i < 10; i++) frame(); // the location's own landscape would replace the preview by now
        // The unknown id leaves the place selected before in place.
        assertEquals("gn:1850147", fragment.getMainController().getModel().getLocation().getResolvedId());
        YoStage stage2 = fragment.getMainController().getView().screen.yoStage;
        assertEquals(SkyLandscape.ID, stage2.getLandscape().info.getId());
        assertTrue(stage2.landscapePreview);
    }

    /**
     * Each launch's surface gets the renderer's surface callbacks (MainTestSupport gives them to the first).
     */
    @Override
    protected void startSurface(int width, int height) {
        // When the view has already been started there is nothing to do; isReady calls this on
        // every poll.
        if (surfaceView() == startedSurface) return;
        // The first launch goes through MainTestSupport, which also sets its flag so that
        // waitUntil draws frames. That flag would skip later launches, so their renderer is
        // started here directly.
        if (startedSurface == null) super.startSurface(width, height);
        else {
            final SceneRenderer renderer = surfaceView().renderer;
            onGl(() -> {
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, width, height);
            });
        }
        startedSurface = surfaceView();
    }
}
