/*
 * Event of type "key" wrapping one Android KeyEvent. Stage.dispatchKeyEvent reads handled after
 * the listeners have run and reports it as its result.
 */
package rs.lib.display;

import android.view.KeyEvent;

import rs.lib.event.Event;

/**
 * A key press sent to the stage; a handler sets handled when it used the key.
 */
public class KeyInputEvent extends Event {
    public boolean handled = false;
    private final KeyEvent myKeyEvent;

    public KeyInputEvent(KeyEvent keyEvent) {
        super("key");
        myKeyEvent = keyEvent;
    }

    public KeyEvent getKeyEvent() {
        return myKeyEvent;
    }
}
