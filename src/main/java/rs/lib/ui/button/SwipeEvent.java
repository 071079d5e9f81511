/*
 * Sent by onSwipeStart; active is false for flings without a target index.
 */
package rs.lib.ui.button;

import rs.lib.event.Event;

public class SwipeEvent extends Event {
    public boolean active = true;

    public SwipeEvent () {
        super("swipe");
    }
}
