/*
 * Recognizes taps on one display object. attach subscribes to its onMotion signal, and detach
 * unsubscribes and throws if attach never ran. ACTION_DOWN records the start point, and
 * ACTION_MOVE marks a drag once either axis moves farther than ScreenInfo.touchSlop. ACTION_UP
 * calls the handler only if no drag happened. Every event is marked consumed except a tap's up
 * event while passThrough is on.
 */
package rs.lib.view.box;

import android.view.MotionEvent;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

public class TapListener {
	public boolean passThrough;
	private DisplayObjectContainer target;
	private boolean dragged;
	private Point2 dragStart;
	private Handler handler;
	private EventListener motionListener = new EventListener() {
		@Override
		public void onEvent (Event e) {
			handleMotion((TouchInputEvent)e);
		}
	};
		
	public interface Handler {
		public void handle (TouchInputEvent e);
	}
		
	public TapListener () {
		super();
		this.passThrough = true;
	}
		
	public void attach (DisplayObjectContainer target, Handler handler) {
		this.target = target;
		this.target.onMotion.addListener(motionListener);
		this.handler = handler;
	}
		
	public void detach () {
		if (target == null) throw new RuntimeException("TapListener is not added yet");
			
		target.onMotion.removeListener(motionListener);
			
		handler = null;
		target = null;
	}
		
	private void handleMotion (TouchInputEvent e) {
		e.consumed = true;
			
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragStart = new Point2(e.getX(), e.getY());
			dragged = false;
			break;
		case MotionEvent.ACTION_MOVE:

			if (dragStart == null) {
				Logger.failWith("ACTION_MOVE, myDragStartPoint is null");
				return;
			}
				
			final int touchSlop = ScreenInfo.touchSlop;
			// Each axis is tested on its own: with touchSlop 8, moving 10 in x and 0 in y counts
			// as a drag.
			if (Math.abs(dragStart.x - e.getX()) > touchSlop
				|| Math.abs(dragStart.y - e.getY()) > touchSlop) {
				dragged = true;
			}
				
			break;
		case MotionEvent.ACTION_UP:
			dragStart = null;
				
			// A drag ends with the up event still consumed and no handler call.
			if (dragged) return;
				
			// see if want the event to pass through to the objects below
			if (passThrough) e.consumed = false;
				
			notifyHandler(e);
			break;
		}
	}
		
	private void notifyHandler (TouchInputEvent e) {
		handler.handle(e);
	}
}
