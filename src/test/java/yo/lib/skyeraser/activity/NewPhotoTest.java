/*
 * Checks that a new photo opens on the rotate screen, loaded whole with its source kept, and that
 * the rotate screen's button leads on to the erase choice.
 */
package yo.lib.skyeraser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import yo.lib.R;
import yo.lib.skyeraser.SkyEraserTestSupport;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.ui.erase.EraseChoiceFragment;
import yo.lib.skyeraser.ui.erase.RotateFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewPhotoTest {

    @Test
    public void newPhotoOpensOnTheRotateScreenAndGoesOnToTheEraseChoice() throws Exception {
        SkyEraserTestSupport t = new SkyEraserTestSupport();
        SkyEraserActivity activity = t.startNewPhoto();
        RotateFragment rotate = t.waitForScreen(RotateFragment.class);
        PhotoData data = activity.getPhotoData();
        // a new photo: its source is kept, its preview loaded whole, no mask yet
        assertTrue(data.hasSourceUri());
        // A width of 64 together with sampleSize 1 shows the preview was decoded at full size,
        // without downsampling.
        assertEquals(SkyEraserTestSupport.W, data.previewBitmap.getWidth());
        assertEquals(1, data.sampleSize);
        // (10, 40) lies in the ground rows 24..47, and the png is lossless, so the preview pixel
        // must equal GROUND exactly.
        assertEquals(SkyEraserTestSupport.GROUND, data.previewBitmap.getPixel(10, 40));
        assertFalse(activity.isFinishing());

        // The activity is still running here, so the button moves on to the next screen instead of
        // leaving.
        t.click(rotate.getView(), R.id.button);
        t.waitForScreen(EraseChoiceFragment.class);
    }
}
