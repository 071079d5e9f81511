/*
 * Moves keyboard focus between registered controls when D-pad keys are pressed. Controls join or
 * leave the candidate list through setFocusable. handleKeyEvent passes arrow presses to moveFocus,
 * which measures each visible candidate against the focused control in global coordinates and
 * calls setFocused(true) on the nearest one that lies wholly past the edge in the pressed
 * direction. setFocus records the new control, unfocuses the old one and fires onFocusChanged;
 * moveFocus never calls setFocus itself.
 */
package rs.lib.ui.button;

import java.util.ArrayList;

import android.view.KeyEvent;

import rs.lib.display.KeyInputEvent;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.event.Signal;
import rs.lib.view.box.ActorSizer;

public class FocusManager {
    /**
     * Focused component, if there is one;
     * otherwise it's <code>null</code>.
     */
    private Control focusedControl;
    public Signal onFocusChanged = new Signal();
    public Signal onFocusEdge = new Signal();

    private ArrayList<Control> focusables = new ArrayList<Control>();
    private UiManager uiManager;

    public FocusManager (UiManager uiManager) {
        this.uiManager = uiManager;
    }

    public void dispose () {
        focusables.clear();
        // After dispose the list is null, so moveFocus and setFocusable must not run on this
        // instance again.
        focusables = null;
    }

    public void setFocus (Control value) {
        if (focusedControl == value) return;

        if (focusedControl != null) {
            Control oldFocus = focusedControl;
            // The field is cleared before oldFocus.setFocused(false) runs, so getFocused() already
            // returns null during that call; setFocused(true) is not called on value here.
            focusedControl = null;
            oldFocus.setFocused(false);
        }

        focusedControl = value;

        onFocusChanged.dispatch(null);
    }

    public Control getFocused () {
        return focusedControl;
    }

    public boolean handleKeyEvent (KeyInputEvent e) {
        int keyCode = e.getKeyEvent().getKeyCode();
        int action = e.getKeyEvent().getAction();
        // Only presses and repeats move focus; releases are not handled.
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_MULTIPLE) return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

            // Arrow keys count as handled even when moveFocus finds nothing to focus.
            moveFocus(keyCode);
            return true;
        }
        return false;
    }

    private void moveFocus (int keyCode) {

        if (focusables.size() == 0) return;

        // allow to focus first item even when there is no focused item
        if (focusedControl == null) {
            // The first registered control gets focus whatever its visibility or position.
            focusables.get(0).setFocused(true);
            return;
        }

        float distance;
        float minDistance;

        int direction = 0;

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            direction = -1;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            direction = 1;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            direction = -2;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            direction = 2;
        }

        Rectangle current = new Rectangle();
        current.setRect(0, 0, focusedControl.getWidth(), focusedControl.getHeight());
        ActorSizer.localToGlobal(focusedControl, current, current);

        Point2 point = new Point2();
        Rectangle candidate = new Rectangle();

        // A candidate that fails every direction test keeps distance at this same value, and the
        // strict comparison below means it can never become closest.
        minDistance = (float) Long.MAX_VALUE;
        Control closest = null;

        int c = focusables.size();
        for (int i = 0; i < c; i++) {
            distance = (float) Long.MAX_VALUE;
            Control item = focusables.get(i);
            if (!item.isVisible()) continue;
            if (ActorSizer.isPartOf(focusedControl, item)) {
                // cant focus something nested inside focused control
                continue;
            }

            candidate.setRect(0, 0, item.getWidth(), item.getHeight());
            ActorSizer.localToGlobal(item, candidate, candidate);

            // Distance is only the gap along the pressed axis; for example, a current control
            // spanning x 100 to 200 and a candidate starting at x 250 give 50 to the right. Only
            // the right test also requires the candidate's bottom to lie below the current top.
            if (direction == 1 && candidate.getX() >= current.getRight() && candidate.getBottom() > current.getY()) {
                // no clicking backwards
                distance = candidate.getX() - current.getRight();
            } else if (direction == -1 && candidate.getRight() <= current.getX()) {
                // no clicking backwards
                distance = current.getX() - candidate.getRight();
            } else if (direction == 2 && candidate.getY() >= current.getBottom()) {
                // no clicking backwards
                distance = candidate.getY() - current.getBottom();
            } else if (direction == -2 && candidate.getBottom() <= current.getY()) {
                // no clicking backwards
                distance = current.getY() - candidate.getBottom();
            }

            // On equal distances the control registered earlier wins.
            if (distance < minDistance) {
                minDistance = distance;
                closest = item;
            }
        }

        if (closest == null) {
            // Only a left press with no candidate fires onFocusEdge; other directions do nothing.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) notifyFocusEdge();
        } else {
            closest.setFocused(true);
        }
    }

    public void setFocusable (Control control, boolean value) {
        if (value) {
            // Adding the same control twice stores it twice, and one false call removes only its
            // first entry.
            focusables.add(control);
        } else {
            focusables.remove(control);
        }
    }

    public void notifyFocusEdge () {
        onFocusEdge.dispatch(null);
    }
}
