/*
 * Checks that the wallpaper engine survives a location change that arrives while it is being torn
 * down. The test starts the engine and blocks its GL thread with a queued event that waits on a
 * latch. It then destroys the engine, changes the selected location on the main thread, releases
 * the latch and waits for the GL thread to end. An uncaught-exception handler on that thread
 * records anything it dies of.
 */
package yo.wallpaper;

import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;

import yo.lib.model.location.LocationManager;
import yo.lib.yogl.landscape.LandscapeIds;

public class WallpaperDestroyTest extends WallpaperTestSupport {
    /**
     * A location change that comes while the engine is being destroyed is dropped, and the GL
     * thread goes on to its exit instead of dying on it.
     */
    @Test
    public void locationChangeWhileTheEngineIsDestroyedIsDropped() throws Exception {
        setHome("2640729", new JSONObject().put("wallpaper", new JSONObject().put("selectedLandscapeId", LandscapeIds.VALLEY)));
        startEngine();
        final Throwable[] died = new Throwable[1];
        // The GL thread is captured by running a callable on it, so its liveness and any uncaught
        // exception can be watched after the engine is gone.
        Thread gl = onGl(() -> Thread.currentThread());
        gl.setUncaughtExceptionHandler((t, e) -> died[0] = e);
        // the GL thread is busy while the engine is destroyed and the location changes
        CountDownLatch busy = new CountDownLatch(1);
        engine.queueEvent(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // The field is cleared before onDestroy so that the support class's after-hook, which
        // returns early on a null engine, does not destroy it a second time.
        Wallpaper.Engine destroyed = engine;
        engine = null;
        destroyed.onDestroy();
        LocationManager manager = host.getModel().getLocationManager();
        // the app shows the home place under its own id
        manager.selectLocation("2640729", true);
        manager.apply();
        idleMain();
        busy.countDown();
        // Once the latch is released, the blocked event and the work queued meanwhile run; the
        // thread must end within waitUntil's 30-second limit, and no exception may have been
        // recorded.
        waitUntil(() -> !gl.isAlive());
        assertNull(died[0]);
    }
}
