/*
 * setTargetRect() forwards to setTargetBounds(), and auto dismiss sets a duration of 5000 ms or 0.
 * onHidden() turns a completed hide into dismissed plus the onDismiss signal.
 */
package rs.lib.ui.button;

import rs.lib.display.Rectangle;
import rs.lib.event.Signal;
import rs.lib.view.ui.Tooltip;

/**
 * A guide tooltip pointing at a target. With auto dismiss it goes away by itself after a while;
 * onDismiss fires when it goes, and dismissed tells that it is gone for good.
 */
public class Bubble extends Tooltip {
    private static final long AUTO_DISMISS_MS = 5000;
    public final Signal onDismiss = new Signal();
    public boolean dismissed = false;

    public Bubble() {
        setVisible(true);
    }

    public void setTargetRect(Rectangle rect) {
        setTargetBounds(rect);
    }

    public void setAutoDismiss(boolean value) {
        setDuration(value ? AUTO_DISMISS_MS : 0);
    }

    @Override
    protected void onHidden() {
        // A hide while completed is false leaves dismissed unset and dispatches nothing.
        if (!completed) return;
        dismissed = true;
        onDismiss.dispatch(null);
    }
}
