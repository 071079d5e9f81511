/*
 * Base class for the app tests. Each test writes options, optionally sets a home, then launches
 * and waits. Every wait goes through waitUntil, which draws frames once the surface has started
 * and otherwise idles the main looper. Every GL call goes through awaitGl, which idles the main
 * looper while it waits, so work the GL thread posts to the main thread still runs. A GL thread
 * that dies is caught by the default uncaught-exception handler, and the waits then fail instead
 * of hanging.
 */
package yo.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import rs.lib.display.SceneRenderer;

import yo.app.stage.AppSurfaceView;
import yo.host.Host;
import yo.host.HostTestSupport;

/**
 * Starts the app as Android does: the Host application, then MainActivity (with an intent the test gives),
 * its servers pointed at the local server replacement through options.json. The test plays the GL host: it
 * calls the renderer's surface callbacks and draws frames on the surface view's GL thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class, qualifiers = "w360dp-h640dp-port-mdpi")
public abstract class MainTestSupport {
    /**
     * WIDTH and HEIGHT are in pixels: the qualifiers set 360 × 640 dp at mdpi, where 1 dp is 1 px.
     */
    public static final int WIDTH = 360;
    public static final int HEIGHT = 640;
    protected Host host;
    protected String serverUrl;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected MainFragment fragment;
    /**
     * Set once the renderer has its surface callbacks. From then on, waitUntil draws frames
     * instead of only idling.
     */
    private boolean surfaceStarted;
    /**
     * The uncaught-exception handler writes it on whichever thread died and the test thread reads
     * it, hence volatile. A non-null value fails awaitGl.
     */
    protected static volatile Throwable glError;

    @Before
    public void startServer() throws Exception {
        serverUrl = HostTestSupport.startLocalServer();
        host = (Host) RuntimeEnvironment.getApplication();
        glError = null;
        // The default handler covers every thread that has no handler of its own, including the GL
        // thread.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { glError = e; e.printStackTrace(); });
    }

    @After
    public void finish() {
        // a dead or busy GL thread would never answer the surface view's exit request
        if (controller != null && glError == null) controller.pause().stop().destroy();
    }

    /**
     * Loads the host, downloads the location's info from the local server and makes it the home.
     */
    protected void setHome(String id) {
        final boolean[] loaded = new boolean[1];
        // The callback only flips a flag; waitUntil keeps idling the main looper until the flag is
        // set.
        host.runWhenLoaded(() -> loaded[0] = true);
        waitUntil(() -> loaded[0]);
        yo.lib.model.location.LocationManager manager = host.getModel().getLocationManager();
        yo.lib.model.location.LocationInfoDownloadTask task = new yo.lib.model.location.LocationInfoDownloadTask(
                new yo.lib.model.location.ServerLocationInfoRequest(id), manager);
        task.start();
        waitUntil(task::isFinished);
        // The info is downloaded before the id is fixed as home, so the manager already holds the
        // place when it becomes the home.
        manager.setFixedHomeId(id);
        manager.selectLocation(yo.lib.model.location.Location.ID_HOME, true);
        manager.apply();
    }

    /**
     * A touch on the stage, as the surface view hands it over (GL thread).
     */
    protected void touch(int action, float x, float y) {
        final rs.lib.display.Stage stage = fragment.getMainController().getView().getStage();
        onGl(() -> {
            long t = android.os.SystemClock.uptimeMillis();
            // A single-pointer event with meta state 0, timed at the current uptime.
            stage.handleMotionEvent(android.view.MotionEvent.obtain(t, t, action, x, y, 0), t);
        });
    }

    /**
     * A drag over the stage in steps.
     */
    protected void drag(float x0, float y0, float x1, float y1) {
        touch(android.view.MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            // Ten linear steps: going from x 270 to 90, each step moves 18 px.
            touch(android.view.MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(android.view.MotionEvent.ACTION_UP, x1, y1);
        // The frame lets the stage react to the last event.
        frame();
    }

    /**
     * Writes options.json: the server setting plus the given entries.
     */
    protected void writeOptions(JSONObject options) throws Exception {
        // Any "debug" entry in the given options is replaced by one that holds only serverUrl.
        options.put("debug", new JSONObject().put("serverUrl", serverUrl));
        try (FileWriter w = new FileWriter(new File(host.getFilesDir(), "options.json"))) {
            w.write(options.toString());
        }
    }


    /**
     * Launches MainActivity with the intent and runs until the main screen is ready (the wait screen gone).
     */
    protected void launch(Intent intent) {
        // Without an intent, the app starts as it does from the launcher.
        if (intent == null) intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setClass makes the intent target MainActivity whatever else it carries.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        waitUntil(() -> isReady());
    }

    protected boolean isReady() {
        MainController c = fragment.getMainController();
        // Until the view and its surface view exist, there is nothing to start or draw.
        if (c.getView() == null || c.getView().surfaceView == null) return false;
        // This runs on every poll, but startSurface runs the callbacks only once.
        startSurface(WIDTH, HEIGHT);
        frame();
        return !c.isPreloading() && c.getView().screen != null && c.getView().screen.getPromptLayoutController() != null && c.getView().waitScreen != null && !c.getView().waitScreen.isVisible();
    }

    protected void startSurface(int width, int height) {
        if (surfaceStarted) return;
        surfaceStarted = true;
        final SceneRenderer renderer = surfaceView().renderer;
        onGl(() -> {
            // The GL arguments are null because the renderer is driven directly, without a real
            // EGL surface.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, width, height);
        });
    }

    /**
     * The surface view the GL helpers drive.
     */
    protected AppSurfaceView surfaceView() {
        return fragment.getMainController().getView().surfaceView;
    }

    /**
     * Draws one frame on the GL thread, then runs the main looper for the frame's time.
     */
    protected void frame() {
        final AppSurfaceView view = surfaceView();
        // Before the view or its renderer exists, nothing is drawn and the call returns at once.
        if (view == null || view.renderer == null) return;
        onGl(() -> view.renderer.onDrawFrame(null));
    }

    /**
     * Runs the code on the GL thread and waits for it, running the main looper meanwhile.
     */
    protected void onGl(Runnable code) {
        // The died supplier reads glError on each poll.
        awaitGl(surfaceView()::queueEvent, () -> {
            code.run();
            return null;
        }, () -> glError);
    }

    /**
     * Queues the code on a GL thread and returns its result, running the main looper meanwhile; fails when
     * the thread died (died gives its error) or took over 20 s. The code's exception is thrown here.
     */
    public static <T> T awaitGl(Consumer<Runnable> queue, Callable<T> code, Supplier<Throwable> died) {
        final CountDownLatch done = new CountDownLatch(1);
        // One-element arrays carry the result and the exception out of the lambda. countDown
        // happens before await returns, so the writes are visible to the reads below.
        final Object[] result = new Object[1];
        final Exception[] error = new Exception[1];
        queue.accept(() -> {
            try {
                result[0] = code.call();
            } catch (Exception e) {
                error[0] = e;
            } finally {
                // countDown is in finally so that the waiter wakes even when the code throws.
                done.countDown();
            }
        });
        long end = System.currentTimeMillis() + 20000;
        try {
            // The wait polls every 2 ms and runs the main looper between polls, so GL code that
            // waits on main-thread work can finish.
            while (!done.await(2, TimeUnit.MILLISECONDS)) {
                // A dead thread is checked before the timeout, so its own error is reported rather
                // than a plain timeout.
                if (died.get() != null) throw new AssertionError("GL thread died", died.get());
                if (System.currentTimeMillis() > end) fail("GL thread timed out");
                idleMain();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // One more idle runs whatever the GL code posted to the main looper.
        idleMain();
        // A RuntimeException is rethrown as it is; a checked exception is wrapped.
        if (error[0] instanceof RuntimeException) throw (RuntimeException) error[0];
        if (error[0] != null) throw new RuntimeException(error[0]);
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    protected static void idleMain() {
        // Runs the main looper's tasks that fall due within the next 16 ms of its clock, about one
        // frame at 60 Hz.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * Draws frames until the condition holds.
     */
    protected void waitUntil(BooleanSupplier condition) {
        // The limit is 30 s of real time, longer than awaitGl's 20 s limit per GL call.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            if (surfaceStarted) frame();
            else idleMain();
            try {
                // The short sleep gives background threads, such as downloads from the local
                // server, time to progress.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
