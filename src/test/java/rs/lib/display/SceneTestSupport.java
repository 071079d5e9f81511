/*
 * Helpers shared by the display tests. startRenderer builds and sizes a renderer, and frame runs
 * queued work and draws. touch feeds a MotionEvent to the stage, and waitFor repeats frames until
 * a condition holds. Work queued to the renderer's controller waits on the main looper until frame
 * idles it.
 */
package rs.lib.display;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import rs.lib.RsTestSupport;
import rs.lib.app.ThreadControllerBase;
import rs.lib.bitmap.BitmapManager;

/**
 * Plays the GL host on the test's main thread: a renderer whose thread controller runs its events
 * through the main looper, surface callbacks and frames called directly, touches sent to the
 * stage as the surface view does.
 */
final class SceneTestSupport {

    static class GlController extends ThreadControllerBase {
        /**
         * Bound to the main looper, so posted events run only when the looper is idled.
         */
        private final Handler myHandler = new Handler(Looper.getMainLooper());

        @Override
        public void queueEvent(Runnable r) {
            myHandler.post(r);
        }
    }

    static SceneRenderer startRenderer(int width, int height) {
        RsTestSupport.initApp();
        BitmapManager.init(RuntimeEnvironment.getApplication());
        SceneRenderer renderer = new SceneRenderer(new GlController(), "test");
        renderer.setFrameRate(1000);
        // The GL and config arguments are null. The created and changed callbacks come in
        // GLSurfaceView order, and the size passed here becomes the stage's size.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        return renderer;
    }

    /**
     * Runs queued events and draws a frame.
     */
    static void frame(SceneRenderer renderer) {
        // Runs the events queued since the last frame before drawing.
        ShadowLooper.idleMainLooper();
        renderer.onDrawFrame(null);
        // Runs the events the frame itself queued.
        ShadowLooper.idleMainLooper();
    }

    static void touch(Stage stage, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta state is 0.
        stage.handleMotionEvent(MotionEvent.obtain(t, t, action, x, y, 0), t);
    }

    static void waitFor(SceneRenderer renderer, BooleanSupplier condition) throws InterruptedException {
        // A ten-second deadline, after which the test fails with an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            frame(renderer);
            // Sleeps 5 ms so background threads can make progress between frames.
            Thread.sleep(5);
        }
    }
}
