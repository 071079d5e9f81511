package yo.app.screen;

import rs.lib.display.Stage;
import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.Moment;

import yo.app.App;

/**
 * The time swipe: a horizontal drag over the landscape moves the moment (a drag across the whole stage is
 * 12 hours, leftwards into the future). The HUD hides while the swipe runs (onHide) and comes back after it
 * (onShow). transformEvent is dispatched when isTransforming() changes; the landscape here has no transform
 * of its own, so it never is.
 */
public class PromptLayout {
	private static final long SWIPE_WIDTH_MS = 12 * 60 * 60 * 1000L;
	public Signal onShow = new Signal();
	public Signal onHide = new Signal();
	public Signal transformEvent = new Signal();
	private final App app;
	private final Stage stage;
	private boolean tracking;
	private boolean swiping;
	private float downX;
	private float downY;
	private long startGmt;
	private final EventListener motionListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			onMotion((TouchInputEvent) event);
		}
	};

	public PromptLayout(App app, Stage stage) {
		this.app = app;
		this.stage = stage;
	}

	public void init() {
		stage.getTouchManager().motionSignal.addListener(motionListener);
	}

	public void dispose() {
		stage.getTouchManager().motionSignal.removeListener(motionListener);
	}

	public boolean isTransforming() {
		return false;
	}

	private void onMotion(TouchInputEvent e) {
		if (e.isDown()) {
			// only a touch on the landscape itself, not on a HUD control
			tracking = e.target == stage;
			downX = e.getX();
			downY = e.getY();
			return;
		}
		if (!tracking) return;
		float dx = e.getX() - downX;
		float dy = e.getY() - downY;
		Moment moment = app.getModel().getMomentModel().moment;
		if (e.isMove()) {
			if (!swiping) {
				float threshold = 10 * stage.getUiManager().qualityScale;
				if (Math.abs(dx) < threshold || Math.abs(dx) < Math.abs(dy)) return;
				swiping = true;
				startGmt = moment.getGmt();
				onHide.dispatch(null);
			}
			moment.setGmt(startGmt - (long) (dx / stage.getWidth() * SWIPE_WIDTH_MS));
			moment.dispatchChange();
			return;
		}
		if (e.isUp()) {
			tracking = false;
			if (!swiping) return;
			swiping = false;
			onShow.dispatch(null);
		}
	}
}
