/*
 * Two colored quads are resized in doLayout: the track to the full control and the bar to the done
 * share of the width. setProgress only stores a clamped value and invalidates, so the sizes change
 * at the next layout.
 */
package rs.lib.view.button;

import rs.lib.display.ColoredQuad;
import rs.lib.ui.button.Control;

/**
 * Horizontal progress bar: a track across the whole control and a bar over the done part.
 */
public class ProgressIndicator extends Control {
    private final ColoredQuad myTrack = new ColoredQuad();
    private final ColoredQuad myBar = new ColoredQuad();
    private float myProgress = 0;

    public ProgressIndicator() {
        addChild(myTrack);
        addChild(myBar);
    }

    public void setTrackColor(int color) {
        myTrack.setColor(color);
    }

    public void setBarColor(int color) {
        myBar.setColor(color);
    }

    public void setTrackAlpha(float alpha) {
        myTrack.setAlpha(alpha);
    }

    public void setBarAlpha(float alpha) {
        myBar.setAlpha(alpha);
    }

    /**
     * Percent done, 0..100.
     */
    public void setProgress(float percent) {
        // Out-of-range input is clamped, so 150 becomes 100 and -5 becomes 0.
        percent = Math.max(0, Math.min(100, percent));
        if (myProgress == percent) return;
        myProgress = percent;
        invalidate();
    }

    public float getProgress() {
        return myProgress;
    }

    @Override
    protected void doLayout() {
        myTrack.setSize(getWidth(), getHeight());
        // A width of 200 at 25 percent gives a bar 50 wide.
        myBar.setSize(getWidth() * myProgress / 100, getHeight());
    }
}
