/*
 * Runs a guide on the owner's button: it highlights the button, optionally shows a localized text
 * bubble pointing at it, and takes over the button's click action until the guide ends. show
 * registers listeners for touch motion, stage resize and screen layout, and finish removes them,
 * restores the owner's openGuideAction, stops the highlight and dispatches a GuideEvent on
 * finishedEvent. A tap on the button runs finishAction or the default guide action and ends with
 * ACTION_HIDE, while dismissal through the bubble, a shown-state touch elsewhere or dismiss() ends
 * with ACTION_SHOW.
 */
package yo.app.alarm;

import rs.lib.ScreenInfo;
import rs.lib.ui.button.Bubble;
import rs.lib.ui.button.Button2;
import rs.lib.ui.button.HighlightButton;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.display.Stage;
import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.view.box.ActorSizer;

public class GuideController {
	private String guideText;
	private Bubble bubble;
	private EventListener bubbleDismissListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			// The bubble field is nulled before dismiss, so finish does not dispose a bubble that
			// is already dismissed.
			if (bubble.dismissed) {
				bubble = null;
				dismiss();
			}
		}
		
	};
	
	private EventListener stageActionListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			TouchInputEvent e = (TouchInputEvent)event;
			// Touches on the owner's button are ignored here; the button's click path runs
			// buttonAction instead.
			if (e.target == owner.getButton()) return;
			Stage stage = owner.getScreen().stage;
			// The listener removes itself on the first outside touch, so only one such touch is
			// handled per show.
			if (listening) {
				stage.getTouchManager().motionSignal.removeListener(stageActionListener);
				listening = false;
			}
			// In the hidden state an outside touch only hides the bubble; in the shown state it
			// ends the guide; any other state value throws.
			if (state == STATE_HIDDEN) {
				if (bubble != null) bubble.setVisible(false);
			}
			else if (state == STATE_SHOWN) {
				dismiss();
			}
			else {
				throw new RuntimeException("Unexpected action");
			}
		}
	};
	
	private EventListener stageResizeListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if (bubble == null) return;
			// On phones the bubble is visible only in landscape; on other devices it always is,
			// and its target is recomputed only while visible.
			boolean visible = bubble.stage.isLandscape() || !ScreenInfo.isPhone;
			bubble.setVisible(visible);
			if (visible) {
				Rectangle targetRect = getTargetRect();
				bubble.setTargetRect(targetRect);
			}
		}
	};
	
	private EventListener layoutListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if (bubble == null) return;
			Rectangle targetRect = getTargetRect();
			bubble.setTargetRect(targetRect);
		}
	};
	
	private Runnable buttonAction = new Runnable() {
		public void run() {
			// A caller-supplied finishAction replaces opening the guide; either way the guide then
			// finishes with ACTION_HIDE.
			if (finishAction != null) finishAction.run();
			else owner.openGuideAction.run();
			finish(ACTION_HIDE);
		}
	};

	public Signal finishedEvent = new Signal();
	public Runnable finishAction;
	public int state = STATE_SHOWN;

	public static int STATE_SHOWN = 1;
	public static int STATE_HIDDEN = 2;
	public static int ACTION_SHOW = 1;
	public static int ACTION_HIDE = 2;
	private final GuideButton owner;
	private Point2 tmpPoint = new Point2();
	private boolean listening;
	
	public GuideController(GuideButton owner) {
		this.owner = owner;
	}
	
	public void show() {
		// Any guide already attached to the owner is dismissed first, which clears it from the
		// owner so the setGuideController call below does not throw.
		GuideController c = owner.getGuideController();
		if (c != null) c.dismiss();
		
		owner.setGuideController(this);
		owner.clickAction = buttonAction;
		((HighlightButton)owner.getButton().getUpContent()).startHighlight();
		owner.getScreen().getOnAfterLayout().addListener(layoutListener);
		
		AbstractLandscapeScreen screen = owner.getScreen();
		Stage stage = screen.stage;
		float scale = stage.getUiManager().qualityScale;
		// Without guide text no bubble is created, but the highlight, click takeover and listeners
		// are still set up.
		if (guideText != null) {
			bubble = new Bubble();
			bubble.onDismiss.addOnceListener(bubbleDismissListener);
			bubble.setMaxWidth(scale * 300);
			String text = RsLocale.localize(guideText);
			bubble.setText(text);
			
			screen.addChild(bubble);
			Rectangle targetRect = getTargetRect();
			bubble.setTargetRect(targetRect);
			// Auto-dismiss follows the same rule as visibility on resize: on in landscape or on
			// non-phone devices.
			boolean setAutoDismiss = stage.isLandscape() || !ScreenInfo.isPhone;
			bubble.setAutoDismiss(setAutoDismiss);
		}
		listening = true;
		stage.getTouchManager().motionSignal.addListener(stageActionListener);
		stage.onResize.addListener(stageResizeListener);
	}

	/**
	 * Converts the button's local origin to global coordinates and returns the button's bounds
	 * there; tmpPoint is reused and overwritten on each call.
	 */
	private Rectangle getTargetRect() {
		Button2 dispatcher = owner.getButton();
		Point2 p = tmpPoint;
		p.x = 0;
		p.y = 0;
		ActorSizer.localToGlobal(dispatcher, p, p);
		Rectangle r = new Rectangle(p.x, p.y, dispatcher.getWidth(), dispatcher.getHeight());
		// A rect wholly above the stage is moved so its bottom edge sits at y 0; with height 40, y
		// -100 becomes -40.
		if (r.y + r.height < 0) r.y = 0 - r.height;
		// When left of the stage it is put just left of the left edge.
		if (r.x + r.width < 0) r.x = 0 - r.width;
		return r;
	}


	private void finish(int action) {
		owner.clickAction = owner.openGuideAction;
		((HighlightButton)owner.getButton().getUpContent()).stopHighlight();
		AbstractLandscapeScreen screen = owner.getScreen();
		if (bubble != null) {
			bubble.dispose();
		}
		if (listening) {
			screen.stage.getTouchManager().motionSignal.removeListener(stageActionListener);
			listening = false;
		}
		owner.getScreen().getOnAfterLayout().removeListener(layoutListener);
		screen.stage.onResize.removeListener(stageResizeListener);
		// The owner is cleared before dispatching, so a finishedEvent listener can show a new
		// guide without setGuideController throwing.
		owner.setGuideController(null);
		finishedEvent.dispatch(new GuideEvent(this, action));
	}

	public void dismiss() {
		// External dismissal reports ACTION_SHOW, while a tap on the button reports ACTION_HIDE.
		finish(ACTION_SHOW);
	}

	public void setGuideText(String titleId) {
		guideText = titleId;
	}

	
	public static class GuideEvent extends Event {
		public final GuideController guide;
		public final int action;

		public GuideEvent (GuideController guide, int action) {
			super("buttonGuide");
			this.guide = guide;
			this.action = action;
		}
	}
}
