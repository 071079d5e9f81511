/*
 * Follows a photo past the editor in two ways. The first erases both sky bands, goes to the
 * horizon screen, checks the horizon level found under the erased rows, moves it with a tap and
 * reaches the crop screen. The second rotates the photo, skips erasing, drags the crop area and
 * saves, then reads the manifest back from the zip file named in the result.
 */
package yo.lib.skyeraser.ui.erase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import yo.lib.R;
import yo.lib.skyeraser.SkyEraserTestSupport;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.colorkill.ColorKiller;
import yo.lib.skyeraser.ui.view.PreviewPhotoView;
import yo.lib.yogl.stage.landscape.LandscapeManifest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HorizonAndCropTest {

    @Test
    public void horizonIsFoundBelowTheErasedSkyAndMovedByDragging() throws Exception {
        SkyEraserTestSupport t = new SkyEraserTestSupport();
        // The static threshold is set before the editor opens, so one tap takes both sky bands
        // without using the seek bar.
        ColorKiller.threshold = 20;
        SkyEraserActivity activity = t.openEditor();
        // erase the sky (both bands at this threshold), then accept
        SkyEraserTestSupport.touch(t.drawing, t.at(30, 5));
        SkyEraserTestSupport.waitFor(t.drawing::canUndo);
        // clickMenuItem calls the activity's menu handler with the forward item, which accepts the
        // erased photo.
        shadowOf(activity).clickMenuItem(R.id.forward);

        PreviewFragment horizon = t.waitForScreen(PreviewFragment.class);
        LandscapeManifest manifest = activity.getPhotoData().landscapeInfo.getManifest();
        assertTrue(manifest.wantSky());
        // the horizon starts under the erased sky (rows 0..23)
        SkyEraserTestSupport.waitFor(manifest::isHorizonLevelSet);
        // Rows 0..23 are erased, so the first row still standing, 24, is the expected level.
        assertEquals(24, manifest.getHorizonLevel());

        PreviewPhotoView photoView = (PreviewPhotoView) horizon.getView().findViewById(R.id.preview_view);
        // (32, 30) is a photo point. The photo matrix maps it into view coordinates so that the
        // tap lands on row 30, and the horizon moves to the tapped row.
        float[] row30 = {32, 30};
        photoView.getPhotoMatrix().mapPoints(row30);
        SkyEraserTestSupport.touch(photoView, row30);
        assertEquals(30, manifest.getHorizonLevel());

        t.click(horizon.getView(), R.id.button);
        PreviewFragment crop = t.waitForScreen(PreviewFragment.class);
        // The crop screen is also a PreviewFragment, so the test tells it apart by identity and by
        // its editor_view.
        assertTrue(crop != horizon);
        assertNotNull(crop.getView().findViewById(R.id.editor_view));
    }

    @Test
    public void rotatedPhotoWithoutSkyIsCroppedAndSaved() throws Exception {
        SkyEraserTestSupport t = new SkyEraserTestSupport();
        SkyEraserActivity activity = t.startNewPhoto();
        View rotate = t.waitForScreen(RotateFragment.class).getView();
        t.click(rotate, R.id.rotate_right);
        LandscapeManifest manifest = activity.getPhotoData().landscapeInfo.getManifest();
        // One press of rotate right gives 90 degrees.
        assertEquals(90, manifest.getRotation());
        t.click(rotate, R.id.button);
        // skip erasing: the photo keeps its sky
        t.click(t.waitForScreen(EraseChoiceFragment.class).getView(), R.id.link);
        // After erasing is skipped, the manifest keeps the sky and takes the name "photo",
        // matching the photo.png file the helper wrote.
        assertFalse(manifest.wantSky());
        assertEquals("photo", manifest.getName());

        View crop = t.waitForScreen(PreviewFragment.class).getView();
        View cropView = crop.findViewById(R.id.editor_view);
        // The drag goes upward from y 200 to y 120 in the crop view's own coordinates; only the
        // saved result is checked, not the crop bounds.
        SkyEraserTestSupport.touch(cropView, new float[]{100, 200}, new float[]{100, 150}, new float[]{100, 120});
        t.click(crop, R.id.button);
        SkyEraserTestSupport.waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result's data uri gives the path of the saved zip.
        File file = new File(shadowOf(activity).getResultIntent().getData().getPath());
        try (ZipFile zip = new ZipFile(file)) {
            LandscapeManifest saved;
            try (InputStream in = zip.getInputStream(zip.getEntry("landscape.ywlj"))) {
                // landscape.ywlj holds the manifest as JSON; loadJson reads it from the entry
                // stream.
                saved = LandscapeManifest.loadJson(null, in);
            }
            assertEquals(90, saved.getRotation());
            assertFalse(saved.wantSky());
            LandscapeManifest.OrientationInfo portrait = saved.getOrientationInfo(1);
            assertNotNull(portrait);
            // The entry the test reads as portrait must exist and have a positive undisclosed
            // width.
            assertTrue(portrait.getUndisclosedSize().x > 0);
        }
    }
}
