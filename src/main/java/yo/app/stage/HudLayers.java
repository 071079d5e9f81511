/*
 * Detects a downward pull that begins on the bare stage and reports it through three signals. The
 * constructor subscribes to the stage's touch manager, and dispose() must be called to
 * unsubscribe. A down event records the start point and whether the stage itself was hit. Moves
 * stay silent until the pull passes the threshold, then every move is forwarded. Release ends the
 * pull.
 */
package yo.app.stage;

import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

import yo.app.alarm.SlidingPanel;

/**
 * The pull gesture over the landscape: a downward drag that starts on the landscape (not on a HUD control)
 * dispatches swipeStartEvent, then frameEvent with each touch event, then swipeEndEvent when released.
 * getPosition() is where the drag started.
 */
public class HudLayers {
	public Signal swipeStartEvent = new Signal();
	public Signal frameEvent = new Signal();
	public Signal swipeEndEvent = new Signal();
	private final Stage stage;
	private final SlidingPanel panel;
	private final Point2 position = new Point2();
	private boolean tracking;
	private boolean swiping;
	/**
	 * Held in a field so that dispose() can remove the same instance the constructor added.
	 */
	private final EventListener motionListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			onMotion((TouchInputEvent) event);
		}
	};

	public HudLayers(Stage stage, SlidingPanel panel) {
		this.stage = stage;
		this.panel = panel;
		stage.getTouchManager().motionSignal.addListener(motionListener);
	}

	public void dispose() {
		stage.getTouchManager().motionSignal.removeListener(motionListener);
	}

	/**
	 * true while the HUD panel itself is being dragged or slides
	 */
	public boolean isAnimating() {
		return panel.isDragging();
	}

	/**
	 * Returns the live Point2, which each new down event overwrites, so callers that keep it see
	 * the latest start point.
	 */
	public Point2 getPosition() {
		return position;
	}

	private void onMotion(TouchInputEvent e) {
		if (e.isDown()) {
			// Only a down whose target is the stage itself starts tracking, so a press on any
			// child display object is ignored until the next down.
			tracking = e.target == stage;
			position.x = e.getX();
			position.y = e.getY();
			return;
		}
		if (!tracking) return;
		if (e.isMove()) {
			if (!swiping) {
				float dx = e.getX() - position.x;
				float dy = e.getY() - position.y;
				// For example, with qualityScale 2 the threshold is 20. A move with dy 25 and dx
				// 10 starts the swipe, dy 25 with dx 30 does not, and any upward move (dy below 0)
				// never does.
				float threshold = 10 * stage.getUiManager().qualityScale;
				if (dy < threshold || dy < Math.abs(dx)) return;
				swiping = true;
				swipeStartEvent.dispatch(null);
			}
			// Once swiping, every move is forwarded, including moves back above the start point.
			frameEvent.dispatch(e);
			return;
		}
		if (e.isUp()) {
			tracking = false;
			// A release without a swipe just stops tracking, so swipeEndEvent only follows a
			// swipeStartEvent.
			if (!swiping) return;
			swiping = false;
			swipeEndEvent.dispatch(null);
		}
	}
}
