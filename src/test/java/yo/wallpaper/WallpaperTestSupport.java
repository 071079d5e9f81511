/*
 * Base class for the wallpaper tests. A test writes options and sets a home place with setHome,
 * starts the engine with startEngine, and reads the engine's scene through onGl, which runs code
 * on the engine's GL thread. The main looper runs only when the test drives it, so waitUntil idles
 * it in 16 ms steps while polling a condition. The after-hook destroys any engine still held in
 * the field and waits for its GL thread to end.
 */
package yo.wallpaper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import yo.activity.MainTestSupport;
import yo.host.Host;
import yo.host.HostTestSupport;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.Landscape;

/**
 * Starts the app as Android does (the Host application, its servers pointed at the local server
 * replacement through options.json), then the wallpaper service's engine as the system would: the
 * engine is created, gets its surface and becomes visible. The engine's GL thread (the renderer
 * stand-in) draws the frames; the test runs the main looper meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class, qualifiers = "w360dp-h640dp-port-mdpi")
public abstract class WallpaperTestSupport {
    /**
     * These are the surface size given to the engine in onSurfaceChanged; they match the
     * configured w360dp-h640dp mdpi screen, where one dp is one pixel.
     */
    public static final int WIDTH = 360;
    public static final int HEIGHT = 640;
    protected Host host;
    /**
     * Set by startEngine; a test that destroys the engine itself sets this to null so the
     * after-hook skips it.
     */
    protected Wallpaper.Engine engine;

    @Before
    public void startServer() throws Exception {
        HostTestSupport.startLocalServer();
        // The application Robolectric created from the Config annotation is the Host, so the cast
        // holds.
        host = (Host) RuntimeEnvironment.getApplication();
    }

    @After
    public void destroyEngine() {
        if (engine == null) return;
        // The GL thread is fetched while the engine still accepts events, so its end can be
        // awaited after onDestroy.
        Thread gl = onGl(() -> Thread.currentThread());
        engine.onDestroy();
        waitUntil(() -> !gl.isAlive());
    }

    /**
     * Writes options.json (the server setting plus the given entries), loads the host, downloads the
     * location's info from the local server and makes it the home.
     */
    protected void setHome(String id, JSONObject options) throws Exception {
        // The server URL is added to the caller's object, so the written file always points at the
        // local server, whatever other entries the test passes.
        options.put("debug", new JSONObject().put("serverUrl", LocalServer.getUrl()));
        try (FileWriter w = new FileWriter(new File(host.getFilesDir(), "options.json"))) {
            w.write(options.toString());
        }
        // A one-element array lets the callback, which may run later on the main looper, set a
        // flag that the polling lambda can read.
        final boolean[] loaded = new boolean[1];
        host.runWhenLoaded(() -> loaded[0] = true);
        waitUntil(() -> loaded[0]);
        LocationManager manager = host.getModel().getLocationManager();
        // The download runs against the local server and is polled until finished, so the info for
        // the id is in place before the id becomes the home.
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(id), manager);
        task.start();
        waitUntil(task::isFinished);
        manager.setFixedHomeId(id);
        // The selection goes through Location.ID_HOME, so it resolves to the fixed home id set
        // just before it.
        manager.selectLocation(Location.ID_HOME, true);
        manager.apply();
    }

    /**
     * The system's part: the engine is created, gets its surface and is shown; runs until the
     * landscape is shown and the wait screen is gone.
     */
    protected void startEngine() {
        Wallpaper service = Robolectric.setupService(Wallpaper.class);
        // The calls follow the order the system uses for a live wallpaper: create, surface
        // created, surface sized, then visible. The surface holder is null throughout.
        engine = (Wallpaper.Engine) service.onCreateEngine();
        engine.onCreate(null);
        engine.onSurfaceCreated(null);
        engine.onSurfaceChanged(null, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        engine.onVisibilityChanged(true);
        // The wait screen is checked for null on the test thread first, because it exists only
        // once the view holder has built it; the rest of the condition is read on the GL thread.
        waitUntil(() -> engine.getViewHolder().waitScreen != null
                && onGl(() -> stage().getLandscape() != null && !engine.getViewHolder().waitScreen.isVisible()));
        // the controller counts as started once its main-thread part has run
        idleMain();
    }

    protected YoStage stage() {
        return engine.getViewHolder().viewController.yoStage;
    }

    protected String landscapeId() {
        return onGl(() -> {
            Landscape landscape = stage().getLandscape();
            return landscape == null ? null : landscape.info.getId();
        });
    }

    /**
     * Runs the code on the engine's GL thread and returns its result, running the main looper
     * meanwhile.
     */
    protected <T> T onGl(Callable<T> code) {
        // Delegates to MainTestSupport.awaitGl and hands it the engine's queueEvent as the way to
        // reach the GL thread.
        return MainTestSupport.awaitGl(engine::queueEvent, code, () -> null);
    }

    protected static void idleMain() {
        // Advances the main looper's clock by 16 ms, about one frame, and runs the tasks that fall
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * Runs the main looper (and lets the GL thread draw) until the condition holds.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        // Polls with a 30-second wall-clock limit. Between checks it runs one main-looper step and
        // sleeps 5 ms so the GL thread gets time to draw. A condition that is already true returns
        // at once without any idling.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idleMain();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
