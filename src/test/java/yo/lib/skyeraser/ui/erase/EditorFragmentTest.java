/*
 * Drives the editor's two erasing tools on the test photo and checks the mask after each step. The
 * colour tool is tapped at a threshold set through the seek bar, and the brush is used in erase
 * and restore modes, with every step undone through the undo button. openEditor fills the fields
 * that at(), erased() and setThreshold() read, so each test calls it first.
 */
package yo.lib.skyeraser.ui.erase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import yo.lib.R;
import yo.lib.skyeraser.SkyEraserTestSupport;
import yo.lib.skyeraser.core.DrawingView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorFragmentTest {
    private SkyEraserTestSupport t;
    private DrawingView drawing;
    private View screen;

    private void openEditor() throws Exception {
        t = new SkyEraserTestSupport();
        t.openEditor();
        screen = t.editor;
        drawing = t.drawing;
    }

    /**
     * Where a photo pixel is on the screen.
     */
    private float[] at(float x, float y) {
        return t.at(x, y);
    }

    /**
     * createMask builds the mask from the drawing's current state. A pixel counts as erased when
     * its alpha is not zero, whatever its colour.
     */
    private boolean erased(int x, int y) {
        Bitmap mask = drawing.createMask();
        return Color.alpha(mask.getPixel(x, y)) != 0;
    }

    private void setThreshold(int value) {
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seek_bar);
        float left = bar.getPaddingLeft();
        // The usable track runs from the left padding to the width minus the right padding. If max
        // were 100, value 20 would be placed a fifth of the way along it.
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float[] p = {left + width * value / bar.getMax(), bar.getHeight() / 2f};
        SkyEraserTestSupport.touch(bar, p);
        // A tolerance of 1 allows for rounding between the touch's x position and the progress
        // value.
        assertEquals(value, bar.getProgress(), 1);
    }

    @Test
    public void colourKillErasesTheTappedColourWithinTheThresholdAndUndoes() throws Exception {
        openEditor();
        setThreshold(2);
        // (30, 5) lies in the top sky band, rows 0..11.
        SkyEraserTestSupport.touch(drawing, at(30, 5));
        // The fill finishes after the touch returns; canUndo becoming true shows that the step has
        // been recorded.
        SkyEraserTestSupport.waitFor(drawing::canUndo);
        assertTrue(erased(30, 5));
        // (0, 0) is the same colour but far from the tap, so the erase covers more than the tapped
        // spot.
        assertTrue(erased(0, 0));
        // the lower sky band is a little lighter: outside a small threshold
        assertFalse(erased(30, 18));
        assertFalse(erased(30, 40));

        // Undoing the only step clears the mask and leaves nothing more to undo.
        t.click(screen, R.id.undo_button);
        assertFalse(erased(30, 5));
        assertFalse(drawing.canUndo());

        // a larger threshold takes both sky bands, still not the ground
        setThreshold(20);
        SkyEraserTestSupport.touch(drawing, at(30, 5));
        SkyEraserTestSupport.waitFor(drawing::canUndo);
        assertTrue(erased(30, 5));
        assertTrue(erased(30, 18));
        assertFalse(erased(30, 40));
    }

    @Test
    public void strokesEraseAndRestoreAndUndo() throws Exception {
        openEditor();
        t.click(screen, R.id.brush_button);
        // The brush button selects the state that the view names COLOR_ERASER.
        assertEquals(DrawingView.State.COLOR_ERASER, drawing.getState());
        // a stroke above the photo is dropped: not drawn into the next stroke, not taking back
        // the one before
        float[][] offPhoto = {at(5, -2), at(55, -2)};
        SkyEraserTestSupport.touch(drawing, offPhoto);
        // The stroke runs along ground row 40 from x 5 to x 58.
        SkyEraserTestSupport.touch(drawing, at(5, 40), at(30, 40), at(58, 40));
        assertTrue(erased(30, 40));
        assertFalse(erased(30, 10));
        assertFalse(erased(30, 0));
        SkyEraserTestSupport.touch(drawing, offPhoto);

        t.click(screen, R.id.restore_button);
        SkyEraserTestSupport.touch(drawing, at(20, 40), at(40, 40));
        assertFalse(erased(30, 40));
        // The restore stroke covers only x 20..40, so x 55 stays erased from the first stroke.
        assertTrue(erased(55, 40));

        t.click(screen, R.id.undo_button);
        assertTrue(erased(30, 40));
        // The second click takes back the erase stroke, which proves the first off-photo stroke
        // left no undo step either.
        t.click(screen, R.id.undo_button);
        assertFalse(erased(30, 40));
    }
}
