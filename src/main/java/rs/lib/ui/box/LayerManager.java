/*
 * Places a target display object into a screen container at a layer index. setScreen() and
 * setLayer() only store values and apply() does the move, so apply() must run after either
 * changes. detach() takes the target out and forgets the screen, after which apply() does nothing
 * until setScreen() is called again.
 */
package rs.lib.ui.box;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

/**
 * Keeps one display object in a screen container at a chosen layer, that is at a child index
 * counted from the bottom.
 */
public class LayerManager {
    private final DisplayObject myTarget;
    private DisplayObjectContainer myScreen;
    private int myLayer = 0;

    public LayerManager(DisplayObject target) {
        myTarget = target;
    }

    public void setScreen(DisplayObjectContainer screen) {
        myScreen = screen;
    }

    public void setLayer(int layer) {
        myLayer = layer;
    }

    /**
     * Puts the target into the screen at its layer; a layer above the top goes on top.
     */
    public void apply() {
        if (myScreen == null) return;
        if (myTarget.parent != null && myTarget.parent != myScreen) myTarget.parent.removeChild(myTarget);
        // The target is not counted when it is already a child. For a screen of three children
        // including the target and layer 5, count is 2 and the index is clamped to 2.
        int count = myScreen.children.size() - (myTarget.parent == myScreen ? 1 : 0);
        myScreen.addChildAt(myTarget, Math.max(0, Math.min(myLayer, count)));
    }

    public boolean isAttached() {
        return myTarget.parent != null;
    }

    public void detach() {
        if (myTarget.parent != null) myTarget.parent.removeChild(myTarget);
        myScreen = null;
    }
}
