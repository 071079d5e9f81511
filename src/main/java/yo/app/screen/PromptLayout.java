package yo.app.screen;

import android.view.MotionEvent;

import rs.lib.display.Stage;
import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.Moment;

import yo.app.App;
import yo.lib.yogl.stage.landscape.Landscape;

/**
 * The time swipe: a horizontal drag over the landscape moves the moment (a drag across the whole stage is
 * 12 hours, leftwards into the future). The HUD hides while the swipe runs (onHide) and comes back after it
 * (onShow). A second finger turns the touch into a transform of the landscape: the two fingers zoom it by the
 * change of their distance, about their midpoint, and pan it by the midpoint's moves, until a finger is lifted.
 * transformEvent is dispatched when isTransforming() changes.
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
	private boolean transforming;
	private float startDistance;
	private float startZoom;
	private float lastX;
	private float lastY;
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
		return transforming;
	}

	private void onMotion(TouchInputEvent e) {
		MotionEvent m = e.getMotionEvent();
		Landscape landscape = app.getView().screen.yoStage.getLandscape();
		if (e.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
			if (!tracking || transforming || m.getPointerCount() != 2 || landscape == null || !landscape.isReadyToTransform()) return;
			if (swiping) {
				swiping = false;
				onShow.dispatch(null);
			}
			transforming = true;
			startDistance = distance(m);
			startZoom = landscape.getZoom();
			lastX = (m.getX(0) + m.getX(1)) / 2;
			lastY = (m.getY(0) + m.getY(1)) / 2;
			transformEvent.dispatch(null);
			return;
		}
		if (transforming) {
			if (e.isMove()) {
				float x = (m.getX(0) + m.getX(1)) / 2;
				float y = (m.getY(0) + m.getY(1)) / 2;
				landscape.setZoom(startZoom * distance(m) / startDistance, lastX, lastY);
				landscape.shiftPan(x - lastX, y - lastY);
				lastX = x;
				lastY = y;
			} else if (e.isUp()) {
				// the fingers left on the landscape do nothing until the next touch
				transforming = false;
				tracking = false;
				transformEvent.dispatch(null);
			}
			return;
		}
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

	private static float distance(MotionEvent m) {
		return (float) Math.hypot(m.getX(1) - m.getX(0), m.getY(1) - m.getY(0));
	}
}
