/*
 * Starts YoDreamService under Robolectric and does the system's attach steps by hand. It builds a
 * PhoneWindow, puts it into the private mWindow field, adds its decor view, then calls
 * onAttachedToWindow and onDreamingStarted in that order. The dream options written with the home
 * are checked on the service and on its DaydreamAppController. Surface creation and frames are
 * then driven on the surface view's GL queue until loading ends. Finally, dispatching idleSignal
 * must mark the service finished.
 */
package yo.daydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.WindowManager;

import com.android.internal.policy.PhoneWindow;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import rs.lib.display.SceneRenderer;

import yo.activity.MainTestSupport;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.yogl.landscape.LandscapeIds;
import yo.wallpaper.WallpaperTestSupport;

public class YoDreamServiceTest extends WallpaperTestSupport {
    /**
     * Filled inside the first waitUntil by reflection from the service; onSurfaceGl reads its
     * view, so it must be set before onSurfaceGl is used.
     */
    private DaydreamAppController controller;

    /**
     * The system attaches the dream: it shows the home's landscape with the dream settings (sound
     * volume, full screen, night mode = dim screen) and ends when its app reports idle.
     */
    @Test
    public void dreamShowsTheHomeLandscapeAndEndsWhenIdle() throws Exception {
        setHome("2640729", new JSONObject().put("dream", new JSONObject().put("fullscreen", true).put("nightMode", true)
                .put("sound", new JSONObject().put("volume", 0.3))));
        LocationInfoCollection.geti().get("gn:2640729").setLandscapeId(LandscapeIds.VALLEY);

        YoDreamService service = Robolectric.setupService(YoDreamService.class);
        // the window the system gives the dream when it attaches it
        PhoneWindow window = new PhoneWindow(service);
        // The window needs a window manager before its decor view can be added below.
        window.setWindowManager((WindowManager) service.getSystemService(Context.WINDOW_SERVICE), null, "dream");
        // The service reads its window from mWindow, and the field is set by reflection.
        ReflectionHelpers.setField(service, "mWindow", window);
        window.getWindowManager().addView(window.getDecorView(), window.getAttributes());
        service.onAttachedToWindow();
        service.onDreamingStarted();
        // The assignment inside the condition both polls and keeps the controller, once it, its
        // view and its surface view all exist.
        waitUntil(() -> (controller = ReflectionHelpers.getField(service, "controller")) != null
                && controller.getView() != null && controller.getView().surfaceView != null);
        assertTrue(service.isFullscreen());
        // Night mode from the options shows up as a screen that is not bright.
        assertFalse(service.isScreenBright());
        assertEquals(0.3f, controller.getSoundManager().getVolume(), 0.001f);

        // the GL host's part: the surface comes, frames are drawn until the dream's scene is up
        SceneRenderer renderer = controller.getView().surfaceView.renderer;
        onSurfaceGl(() -> {
            // The renderer is driven directly, so null GL handles are passed, and WIDTH and HEIGHT
            // give the surface size.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        });
        // Each poll draws one frame on the GL queue and then checks that preloading is over and
        // the wait screen is hidden.
        waitUntil(() -> {
            onSurfaceGl(() -> renderer.onDrawFrame(null));
            return !controller.isPreloading() && !controller.getView().waitScreen.isVisible();
        });
        assertEquals("gn:2640729", controller.getModel().getLocation().getResolvedId());
        assertEquals(LandscapeIds.VALLEY, controller.getView().screen.yoStage.getLandscape().info.getId());

        controller.idleSignal.dispatch(null);
        // mFinished is the service's private flag and is read by reflection.
        assertTrue(ReflectionHelpers.<Boolean>getField(service, "mFinished"));
    }

    /**
     * Runs code through MainTestSupport.awaitGl, with the surface view's queueEvent as the way to
     * post it; the Runnable is wrapped in a lambda that returns null.
     */
    private void onSurfaceGl(Runnable code) {
        MainTestSupport.awaitGl(controller.getView().surfaceView::queueEvent, () -> {
            code.run();
            return null;
        }, () -> null);
    }
}
