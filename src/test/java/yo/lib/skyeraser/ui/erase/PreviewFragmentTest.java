/*
 * Checks the preview screen after a colour tap has erased the tapped sky. The preview button opens
 * a screen with a GL surface, which the test drives by hand: it creates the surface and draws
 * frames on the view's GL thread until the splash view hides. It then finds the YoStage among the
 * renderer stage's children, checks that a landscape is loaded, and draws the photo view into a
 * bitmap to see that the sky is transparent and the ground unchanged.
 */
package yo.lib.skyeraser.ui.erase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import localserver.AppServerSetting;
import rs.lib.bitmap.BitmapManager;
import rs.lib.display.Stage;

import yo.lib.R;
import yo.lib.model.server.LocationServer;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;
import yo.lib.skyeraser.SkyEraserTestSupport;
import yo.lib.skyeraser.SkyEraserView;
import yo.lib.skyeraser.ui.view.PreviewPhotoView;
import yo.lib.yogl.stage.YoStage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewFragmentTest {

    /**
     * Only direct children are searched; the first YoStage found is returned, or null if there is
     * none.
     */
    private static YoStage findStage(Stage stage) {
        for (int i = 0; i < stage.children.size(); i++) {
            if (stage.children.get(i) instanceof YoStage) return (YoStage) stage.children.get(i);
        }
        return null;
    }

    @Test
    public void erasedPhotoIsShownOverTheLandscapeScene() throws Exception {
        SkyEraserTestSupport t = new SkyEraserTestSupport();
        // the app's services the scene uses, as the host starts them (servers: the local replacement)
        BitmapManager.init(RuntimeEnvironment.getApplication());
        WeatherDatabaseHolder.init(RuntimeEnvironment.getApplication());
        AppServerSetting.apply();
        LocationServer.init(RuntimeEnvironment.getApplication(), () -> "test");
        t.openEditor();
        SkyEraserTestSupport.touch(t.drawing, t.at(30, 5));
        SkyEraserTestSupport.waitFor(t.drawing::canUndo);
        t.click(t.editor, R.id.preview_button);

        View preview = t.waitForScreen(PreviewFragment.class).getView();
        PreviewPhotoView photoView = (PreviewPhotoView) preview.findViewById(R.id.preview_view);
        ViewGroup content = (ViewGroup) preview.findViewById(R.id.main_content);
        SkyEraserView surface = (SkyEraserView) content.getChildAt(0);

        // play the GL host: the surface comes up on the view's GL thread, then frames are drawn
        surface.queueEvent(() -> {
            surface.renderer.onSurfaceCreated(null, null);
            surface.renderer.onSurfaceChanged(null, 320, 400);
        });
        View splash = preview.findViewById(R.id.splash);
        // framePending keeps at most one frame queued. It is set on this thread and cleared on the
        // GL thread after the frame is drawn, so the GL queue does not grow while the main looper
        // is idled.
        AtomicBoolean framePending = new AtomicBoolean();
        // A 30-second deadline is checked on every pass, so a splash that never hides fails with
        // "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while (splash.getVisibility() == View.VISIBLE) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // one frame at a time, as the GL thread draws them
            if (!framePending.get()) {
                framePending.set(true);
                surface.queueEvent(() -> {
                    surface.renderer.onDrawFrame(null);
                    framePending.set(false);
                });
            }
            // idleFor moves the main looper's clock on by 100 ms so that delayed main-thread work
            // runs, and the short real sleep gives the GL thread time to draw.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // the landscape scene is up under the photo, which is shown without its sky
        YoStage stage = findStage(surface.renderer.stage);
        assertNotNull(stage);
        assertNotNull(stage.getLandscape());
        Bitmap shot = Bitmap.createBitmap(photoView.getWidth(), photoView.getHeight(), Bitmap.Config.ARGB_8888);
        photoView.draw(new Canvas(shot));
        float[] sky = {30, 5};
        float[] ground = {30, 40};
        // The photo matrix turns the photo points into view pixels of the snapshot.
        photoView.getPhotoMatrix().mapPoints(sky);
        photoView.getPhotoMatrix().mapPoints(ground);
        // (30, 5) is where the tap erased, so that pixel is fully transparent; (30, 40) is ground
        // and keeps exactly the GROUND colour.
        assertEquals(0, Color.alpha(shot.getPixel((int) sky[0], (int) sky[1])));
        assertEquals(SkyEraserTestSupport.GROUND, shot.getPixel((int) ground[0], (int) ground[1]));
    }
}
