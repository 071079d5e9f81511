package yo.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import yo.app.R;
import yo.app.stage.AppSurfaceView;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * Starts the TV app as Android does: the Host application, then TvActivity, its servers pointed at the local server
 * replacement through options.json. The test plays the GL host: it calls the renderer's surface callbacks and draws
 * frames on the surface view's GL thread. One test class per job (the app's singletons live per JVM).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class, qualifiers = "w960dp-h540dp-land-television-mdpi")
public abstract class TvTestSupport {
    public static final int WIDTH = 960;
    public static final int HEIGHT = 540;
    protected Host host;
    protected String serverUrl;
    protected ActivityController<TvActivity> controller;
    protected TvActivity activity;
    protected TvRootFragment root;
    protected TvFragment tv;
    private boolean surfaceStarted;
    private static volatile Throwable glError;

    @Before
    public void startServer() throws Exception {
        if (LocalServer.getUrl() == null) {
            LocalServer.start();
            LocalServer.routeServerHosts();
        }
        serverUrl = LocalServer.getUrl();
        host = (Host) RuntimeEnvironment.getApplication();
        glError = null;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { glError = e; e.printStackTrace(); });
        JSONObject options = new JSONObject().put("debug", new JSONObject().put("serverUrl", serverUrl));
        try (FileWriter w = new FileWriter(new File(host.getFilesDir(), "options.json"))) {
            w.write(options.toString());
        }
    }

    @After
    public void finish() {
        if (controller != null && glError == null) controller.pause().stop().destroy();
    }

    /**
     * Loads the host, downloads the place's info from the local server and makes it the home.
     */
    protected void setHome(LocalServer.Place place) {
        final boolean[] loaded = new boolean[1];
        host.runWhenLoaded(() -> loaded[0] = true);
        waitUntil(() -> loaded[0]);
        LocationManager manager = host.getModel().getLocationManager();
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(place.id), manager);
        task.start();
        waitUntil(task::isFinished);
        manager.setFixedHomeId(task.getInfo().getId());
        manager.selectLocation(Location.ID_HOME, true);
        manager.apply();
    }

    /**
     * Launches TvActivity and runs until the landscape is shown (the wait screen gone) and has the focus.
     */
    protected void launch() {
        controller = Robolectric.buildActivity(TvActivity.class).setup();
        activity = controller.get();
        root = (TvRootFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        waitUntil(() -> (tv = (TvFragment) root.getChildFragmentManager().findFragmentById(R.id.tv_content)) != null);
        waitUntil(this::isReady);
    }

    private boolean isReady() {
        TvApp app = (TvApp) tv.getController();
        if (app.getView() == null || app.getView().surfaceView == null) return false;
        startSurface();
        frame();
        return !app.isPreloading() && app.getView().waitScreen != null && !app.getView().waitScreen.isVisible()
                && app.getView().getStage().getUiManager().getFocusManager().getFocused() != null;
    }

    private void startSurface() {
        if (surfaceStarted) return;
        surfaceStarted = true;
        onGl(() -> {
            AppSurfaceView view = tv.getController().getView().surfaceView;
            view.renderer.onSurfaceCreated(null, null);
            view.renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        });
    }

    /**
     * A D-pad or confirm key pressed on the landscape (the surface view has the focus there).
     */
    protected void press(int keyCode) {
        AppSurfaceView view = tv.getController().getView().surfaceView;
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        frame();
        frame();
    }

    /**
     * Draws one frame on the GL thread, then runs the main looper for the frame's time.
     */
    protected void frame() {
        final AppSurfaceView view = tv.getController().getView().surfaceView;
        if (view == null || view.renderer == null) return;
        onGl(() -> view.renderer.onDrawFrame(null));
    }

    /**
     * Runs the code on the GL thread and waits for it, running the main looper meanwhile.
     */
    protected void onGl(Runnable code) {
        AppSurfaceView view = tv.getController().getView().surfaceView;
        final CountDownLatch done = new CountDownLatch(1);
        final RuntimeException[] error = new RuntimeException[1];
        view.queueEvent(() -> {
            try {
                code.run();
            } catch (RuntimeException e) {
                error[0] = e;
            } finally {
                done.countDown();
            }
        });
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!done.await(2, TimeUnit.MILLISECONDS)) {
                if (glError != null) throw new AssertionError("GL thread died", glError);
                if (System.currentTimeMillis() > end) fail("GL thread timed out");
                idleMain();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        idleMain();
        if (error[0] != null) throw error[0];
    }

    protected static void idleMain() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * Draws frames (once the surface is up) until the condition holds.
     */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            if (surfaceStarted) frame();
            else idleMain();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
