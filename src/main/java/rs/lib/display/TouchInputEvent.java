/*
 * Wraps one MotionEvent as an event of type "motion" for routing through the display tree. The
 * accessors read the wrapped event on every call, and the public fields are written by whoever
 * dispatches and handles it.
 */
package rs.lib.display;

import android.view.MotionEvent;

import rs.lib.event.Event;

/**
 * A touch on the stage: the Android motion event, its time, the display object it is delivered
 * to and the flags the handlers set while it bubbles.
 */
public class TouchInputEvent extends Event {
    public DisplayObjectContainer target;
    public boolean consumed = false;
    public boolean propagationStopped = false;
    private final MotionEvent myMotionEvent;
    private final long myTime;

    public TouchInputEvent(MotionEvent motionEvent, long time) {
        super("motion");
        myMotionEvent = motionEvent;
        myTime = time;
    }

    public MotionEvent getMotionEvent() {
        return myMotionEvent;
    }

    public long getTime() {
        return myTime;
    }

    public int getAction() {
        // The masked action drops the pointer-index bits, so secondary pointers report
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        return myMotionEvent.getActionMasked();
    }

    public float getX() {
        // These are the coordinates of the event's first pointer, as MotionEvent.getX() and getY()
        // report them.
        return myMotionEvent.getX();
    }

    public float getY() {
        return myMotionEvent.getY();
    }

    public boolean isDown() {
        int action = getAction();
        return action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN;
    }

    public boolean isMove() {
        return getAction() == MotionEvent.ACTION_MOVE;
    }

    public boolean isUp() {
        int action = getAction();
        // A cancelled gesture counts as up, so handlers end their touch state for it as well.
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL;
    }
}
