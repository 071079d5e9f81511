/*
 * Runs a time-swipe onboarding overlay on the landscape screen, using a finger sprite, a swipe
 * arrow and a hint label. It steps through the states SWIPE, SECOND_SWIPE, LIVE and ENJOY. Hide
 * and show events from the prompt layout tell it how far the moment's time jumped. Two jumps of at
 * least two hours move it to the LIVE step, which highlights the live button, and the moment
 * becoming live then triggers ENJOY. A DelayTimer animates the finger every 16 ms, then fires once
 * more after 2000 ms to call finish, which removes the views and listeners and dispatches
 * onFinished.
 */
package yo.activity.guide;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.display.DisplayObject2;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.view.box.ActorSizer;
import rs.lib.ui.button.Button2;
import rs.lib.ui.button.Control;
import rs.lib.ui.button.HighlightButton;
import rs.lib.ui.button.UiManager;
import rs.lib.texture.TextureAtlas;
import rs.lib.util.DelayTimer;

import yo.app.App;
import yo.app.screen.PromptLayout;
import yo.app.alarm.AbstractLandscapeScreen;
import yo.app.view.AppViewHost;
import yo.host.Host;
import yo.lib.yogl.ui.timeBar.TimeBar;

public class TutorialTimeSwipeController {
	private App app;
	/**
	 * When true, start does not start the ticker. The finger is then frozen at the arrow's far end
	 * at normal scale, the arrow is fully opaque, and the hint sits 5 * qualityScale higher.
	 */
	public boolean compact = false;
	private DelayTimer ticker;
	private long startTime;

	private static int STATE_IDLE = 0;
	private static int STATE_SWIPE = 1;
	private static int STATE_SECOND_SWIPE = 2;
	private static int STATE_LIVE = 3;
	private static int STATE_ENJOY = 4;
	private static int STATE_DONE = 5;
	/**
	 * Drives updateHint, updatePositions and onTick. It is reset to IDLE by finish.
	 */
	private int state = STATE_IDLE;
	/**
	 * Counts show events that followed a time jump of at least two hours. The first such event
	 * moves to SECOND_SWIPE and the second to LIVE.
	 */
	private int swipeCount = 0;
	private DisplayObject2 fingerView;
	private DisplayObject2 swipeArrowView;
	private Button2 hintLabel;
	/**
	 * Set to 1 in start and multiplied with qualityScale, and in animateFinger also with the
	 * finger's press scale.
	 */
	private float scale;

	private EventListener liveListener = new EventListener() {
		public void onEvent(Event event) {
			if (state == STATE_LIVE) {
				// Reacts only while the LIVE step waits for the moment to return to live time.
				if (app.getModel().getMomentModel().moment.isLive()) {
					enjoy();
				}
			}
		}
	};
	private boolean enjoyed = false;
	private boolean started;

	/**
	 * Ensure components positions when language changed.
	 */
	private EventListener stageListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// Defers the relayout to the app's glThreadController instead of running it inside the
			// locale observer callback.
			app.glThreadController.post(new Runnable() {
				
				@Override
				public void run() {
					updateHint();
					updatePositions();
				}
			});
		}
	};
	/**
	 * GMT of the moment when the prompt layout was last hidden. It stays 0 until the first hide
	 * and is never reset, so each show compares against the latest hide.
	 */
	private long pausedTime;

	/**
	 * Dispatched with null at the end of finish, and only when the ticker was still set.
	 */
	public Signal onFinished = new Signal();
	
	public TutorialTimeSwipeController(App app) {
		this.app = app;
	}

	public void stop() {
		finish();
	}

	public void start() {
		// A repeated call is only logged and still continues. The state check below is what
		// actually blocks a second run.
		if (started) Logger.logWarning("TutorialTimeSwipeController start() for the second time");
		started = true;
		
		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
			      .setCategory("onboarding")
			      .setAction("timeSwipe.start").build());
		// The tracker hit above is sent even when this check rejects the call.
		if (state != STATE_IDLE)  {
			Logger.logSevere("TutorialTimeSwipeController is running");
			return;
		}
		AppViewHost view = app.getView();
		AbstractLandscapeScreen screen = view.screen;
		UiManager uiManager = view.getStage().getUiManager();
		float qualityScale = uiManager.qualityScale;
		this.scale = 1;
		TextureAtlas atlas = app.tutorialAtlasTask.getAtlas();
		this.fingerView = atlas.createNamedRegion("finger");
		this.fingerView.setPivotX(72);
		this.fingerView.setPivotY(7);
		// Tilts the finger by 30 degrees, given here in radians.
		this.fingerView.setRotation(30 / 180f * (float)Math.PI);
		this.fingerView.setScaleX(scale * qualityScale);
		this.fingerView.setScaleY(scale * qualityScale);
		screen.addChild(this.fingerView);
		this.swipeArrowView = atlas.createNamedRegion("swipe_arrow");
		this.swipeArrowView.setPivotX(this.swipeArrowView.getWidth() / 2);
		float scale0 = this.scale * qualityScale;
		this.swipeArrowView.setScaleX(scale0);
		// Mirrors the arrow for right-to-left layouts. animateFinger mirrors the finger's x to
		// match.
		if (RsLocale.isRtl) {
			this.swipeArrowView.setScaleX(-scale0);
		}
		this.swipeArrowView.setScaleY(scale0);
		screen.addChild(this.swipeArrowView);
		Button2 hintLabel = new Button2();
		hintLabel.setAlphaStyle("alpha");
		hintLabel.setColorStyle("color");
		hintLabel.setAllowInteraction(false);
		hintLabel.fontStyle = uiManager.rootContainer.getFontStyle();
		hintLabel.setValueModel(screen.getHudLayout());
		this.hintLabel = hintLabel;
		screen.addChild(hintLabel);
		// Relayouts the screen and repositions the overlay. finish removes this listener again.
		screen.getOnAfterLayout().addListener(this.layoutListener );
		state = STATE_SWIPE;
		swipeCount = 0;
		updateHint();
		// Starts the hint invisible so its alpha animates toward 1.
		hintLabel.setAlpha(0);
		hintLabel.setTargetAlpha(1);
		PromptLayout forecastPanelView = view.screen.getPromptLayout();
		forecastPanelView.onHide.addListener(hideListener);
		forecastPanelView.onShow.addListener(showListener);
		app.getModel().getMomentModel().moment.onChange.addListener(liveListener);
		RsLocale.observer.addListener(stageListener);
		this.updatePositions();
		startTime = System.currentTimeMillis();
		// A 16 ms delay gives roughly 60 animation ticks per second.
		this.ticker = new DelayTimer(16);
		this.ticker.onTick.addListener(this.tickListener );
		// Places the finger at once instead of waiting for the first timer tick, which also
		// positions it in compact mode, where the timer never starts.
		this.onTick();
		if (!this.compact) this.ticker.start();
	}
	
	private EventListener stopListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			finish();
		}
	};

	/**
	 * The state is reset before the null check, so calling this twice, or calling it before
	 * start, only sets IDLE and does not dispatch onFinished again.
	 */
	private void finish() {
		int lastState = state;
		state = STATE_IDLE;
		if (this.ticker == null) return;
		this.ticker.stop();
		this.ticker.onTick.removeListener(this.tickListener);
		this.ticker = null;
		this.app.getView().screen.getOnAfterLayout().removeListener(this.layoutListener );
		// Only the swipe states still own the arrow, because switchToLiveStep has already removed
		// it and its prompt listeners.
		if (lastState == STATE_SWIPE || lastState == STATE_SECOND_SWIPE) {
			this.hideSwipeArrow();
		}
		if (this.fingerView != null) {
			this.fingerView.parent.removeChild(this.fingerView);
			this.fingerView = null;
		}
		if (this.hintLabel != null) {
			this.hintLabel.parent.removeChild(this.hintLabel );
			this.hintLabel = null;
		}
		app.getModel().getMomentModel().moment.onChange.removeListener(liveListener);
		RsLocale.observer.removeListener(stageListener);
		this.onFinished.dispatch(null);
	}

	private void hideSwipeArrow() {
		PromptLayout panel = app.getView().screen.getPromptLayout();
		panel.onHide.removeListener(this.hideListener);
		panel.onShow.removeListener(this.showListener);
		// Leaves swipeArrowView null, so it must run only once, and nothing may touch the arrow
		// afterwards.
		this.swipeArrowView.parent.removeChild(this.swipeArrowView );
		this.swipeArrowView = null;
	}

	private EventListener hideListener = new EventListener() {
		public void onEvent(Event event) {
			fingerView.setVisible(false);
			Moment weatherTime = app.getModel().getMomentModel().moment;
			// Remembers the time at which the user opened the time swipe, so show can measure how
			// far it moved.
			pausedTime = weatherTime.getGmt();
		}
	};

	private EventListener showListener = new EventListener() {
		public void onEvent(Event event) {
			if (pausedTime == 0) {
				// hide event was not received yet
				return;
			}
			fingerView.setVisible(true);
			Moment weatherTime = app.getModel().getMomentModel().moment;
			long timeChanged = weatherTime.getGmt() - pausedTime;
			// Integer division happens on the long before conversion to float, so 1 h 59 min gives
			// 1 and is rejected. A backward jump gives a negative value and is rejected too.
			float hours = timeChanged / (1000 * 60 * 60);
			if (hours < 2) {
				// time did not change enough
				return;
			}
			// First qualifying swipe: with swipeCount 0 the state becomes SECOND_SWIPE, then the
			// count becomes 1. The next qualifying swipe makes it 2 and leaves for the LIVE step.
			if (swipeCount == 0) {
				state = STATE_SECOND_SWIPE;
				updateHint();
				updatePositions();
			}
			swipeCount++;
			if (swipeCount >= 2) {
				// The LIVE step needs the moment to be away from live time, because a return to
				// live is what completes it.
				if (!weatherTime.isLive()) {
					hideSwipeArrow();
					switchToLiveStep();
				}
				else {
					Logger.failWith("TutorialTimeSwipeController, live step missing");
					finish();
				}
			}
		}
	};

	private EventListener layoutListener = new EventListener() {
		public void onEvent(Event event) {
			updatePositions();
		}
	};
	private EventListener tickListener = new EventListener() {
		public void onEvent(Event event) {
			onTick();
		}
	};

	private void switchToLiveStep() {
		AppViewHost view = app.getView();
		AbstractLandscapeScreen screen = view.screen;
		float qualityScale = view.getStage().getUiManager().qualityScale;
		// Stops the finger animation so updatePositions can pin the finger under the live button.
		ticker.stop();
		screen.fadeBackdrop(true);
		state = STATE_LIVE;
		fingerView.setRotation(0);
		// Resets any 1.3 press scale left by animateFinger.
		fingerView.setScaleX(scale * qualityScale);
		fingerView.setScaleY(scale * qualityScale);
		((HighlightButton)screen.getLiveButtonController().getButton().getUpContent()).startHighlight();
		this.updateHint();
		this.updatePositions();
	}

	private void enjoy() {
		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
			      .setCategory("onboarding")
			      .setAction("timeSwipe.enjoy").build());
		AbstractLandscapeScreen screen = app.getView().screen;
		((HighlightButton)screen.getLiveButtonController().getButton().getUpContent()).stopHighlight();
		if (this.fingerView != null) {
			this.fingerView.parent.removeChild(this.fingerView);
			this.fingerView = null;
		}
		this.enjoyed = true;
		this.state = STATE_ENJOY;
		screen.showMessage(RsLocale.localize("Watch weather with pleasure"));
		this.hintLabel.setTargetAlpha(0f);
		this.hintLabel.setAlphaAnimationDuration(1000);
		this.updatePositions();
		// Reuses the ticker as a one-shot delay. The tick arriving 2000 ms later sees ENJOY and
		// finishes. This also runs in compact mode, where the ticker was never started before.
		this.ticker.stop();
		this.ticker.setDelay(2000);
		this.ticker.start();
	}

	private void updatePositions() {
		AppViewHost view = app.getView();
		AbstractLandscapeScreen screen = view.screen;
		Stage stage = view.getStage();
		float qualityScale = stage.getUiManager().qualityScale;
		int w = stage.getWidth();
		int stageWidth = stage.getWidth();
		int stageHeight = stage.getHeight();
		int orientation = stageWidth >= stageHeight ? 0 : 1;
		int py = 0;
		int x = 0;
		if (state == STATE_LIVE) {
			
			Button2 liveButton = screen.getLiveButtonController().getButton();
			float df = 5 * qualityScale;
			fingerView.setVisible(liveButton != null);
			if (fingerView.isVisible()) {
				liveButton.validate();
				// convert the live button's bottom point into the finger's coordinates
				Point2 p = new Point2(35 * qualityScale, liveButton.getY() + liveButton.getHeight());
				ActorSizer.localToGlobal(liveButton.parent, p, p);
				Point2 p2 = ActorSizer.globalToLocal(this.fingerView.parent, p);
				this.fingerView.setX(p2.x);
				this.fingerView.setY(p2.y + df);
			}
		}
		// Applies, invalidates and applies again, so the label's size reflects the new maximum
		// width before it is centred.
		hintLabel.apply();
		// Caps the width, for example with qualityScale 2 on a stage 500 wide: min(480, 600) =
		// 480.
		hintLabel.getLabel().setMaxWidth(Math.min(stage.getWidth() - 10 * qualityScale, 300 * qualityScale));
		hintLabel.invalidate();
		hintLabel.apply();
		if (state == STATE_SWIPE || state == STATE_SECOND_SWIPE) {
			x = (int)(stage.getWidth() / 2 - hintLabel.getWidth() / 2);
			Control mainView = screen.getMainView();
			float bottomPadding = screen.getMainView().getY();
			int top = (int) mainView.getHeight();
			// On landscape tablets the hint goes 25 * qualityScale below the sun panel's time bar
			// instead of below the main view.
			if (ScreenInfo.isTablet && orientation == 0) {
				TimeBar timeBar = screen.getSunPanel().getTimeBar();
				top = (int)(timeBar.getY() + timeBar.getHeight());
				top += (int)(25 * qualityScale);

			}
			float df = 5 * qualityScale;
			py = (int)(top + bottomPadding);
			py += df;
			// Cancels the 5 * qualityScale gap added above.
			if (this.compact) py -= df;
		}
		else if (state == STATE_LIVE) {
			x = (int)(fingerView.getX() - fingerView.getPivotX() * fingerView.getScaleX());
			py = (int)(fingerView.getY() + fingerView.getHeight() + 5 * qualityScale);
			// In landscape the hint sits to the right of the finger at its height. In portrait it
			// sits below the finger.
			if (orientation == 0) {
				x = (int)(fingerView.getX() - fingerView.getPivotX() * fingerView.getScaleX() + fingerView.getWidth());
				py = (int)(fingerView.getY());
			}
		}
		// During ENJOY the hint keeps its last position while it fades out.
		if (state != STATE_ENJOY) {
			hintLabel.setX(x);
			hintLabel.setY(py);
		}
		if (state == STATE_SWIPE || state == STATE_SECOND_SWIPE) {
			float df = 5 * qualityScale;
			// The arrow sits 5 * qualityScale below the hint and is centred horizontally by its
			// half-width pivot.
			float arrowY = (int)(py + (hintLabel.getHeight() + df));
			swipeArrowView.setY(arrowY);
			swipeArrowView.setX(w / 2.0F);
			// Moves the finger right away so it follows the arrow's new position.
			onTick();
		}
	}

	private void onTick() {
		if (state == STATE_ENJOY) {
			// Reached 2000 ms after enjoy, and this ends the tutorial.
			ticker.stop();
			finish();
			return;
		}
		if (state == STATE_SWIPE || state == STATE_SECOND_SWIPE) {
			animateFinger();
		}
	}

	private void animateFinger() {
		Stage stage = app.getView().getStage();
		UiManager uiManager = stage.getUiManager();
		int w = stage.getWidth();
		float qualityScale = uiManager.qualityScale;
		// A triangle wave over each second: 1 at 0 ms, 0 at 500 ms and 0.5 at 250 ms.
		float a = Math.abs((float)(System.currentTimeMillis() % 1000) / 1000 - 0.5f) * 2;
		// Maps the wave to 0.5..1, so 250 ms gives 0.75 and the arrow never fully fades.
		a = a * 0.5f + 0.5f;
		if (compact) a = 1;
		float farAlpha = a;
		swipeArrowView.setAlpha(farAlpha);
		float fingerScale = 1.0f;
		long t = System.currentTimeMillis() - startTime;
		if (fingerView.isVisible()) {
			// animation phase within a 4 second cycle
			float phase = Math.abs((float)(t % 4000) / 4000);
			if (this.compact) {
				phase = 0.7f;
			}
			// The finger travels between the arrow's edges, both shifted 20 * qualityScale to the
			// right.
			float x1 = swipeArrowView.getX() - swipeArrowView.getWidth() / 2;
			x1 += 20 * qualityScale;
			float x2 = swipeArrowView.getX() + swipeArrowView.getWidth() / 2;
			x2 += 20 * qualityScale;
			float y = swipeArrowView.getY() + swipeArrowView.getHeight() / 2;
			float x = x1;
			// Each 4 s cycle runs as follows: pressed at scale 1.3, shrinking to 1.0 by 0.1,
			// sliding until 0.7, growing back to 1.3 by 0.75, then holding at the far end.
			if (phase < 0.05) {
				fingerScale = 1.3f;
			}
			else if (phase < 0.1) {
				fingerScale = 1.3f - (phase - 0.05f) / 0.05f * 0.3f;
			}
			else if (phase < 0.7) {
				// For example, phase 0.4 is halfway through the slide, so x = x1 + (x2 - x1) *
				// 0.5.
				x += (x2 - x1) * (phase - 0.1f) / 0.6f;
			}
			else if (phase < 0.75) {
				fingerScale = 1.0f + (phase - 0.7f) / 0.05f * 0.3f;
				x = x2;
			}
			else {
				x = x2;
				fingerScale = 1.3f;
			}
			// In right-to-left layouts the finger is mirrored across the stage width, matching the
			// arrow that start flipped with a negative scaleX.
			if (RsLocale.isRtl) {
				x = w - x;
			}
			fingerView.setX(x);
			fingerView.setY(y);
			fingerView.setScaleX(scale * fingerScale * qualityScale);
			fingerView.setScaleY(scale * fingerScale * qualityScale);
		}
	}

	private void updateHint() {
		String text = "";
		// IDLE, ENJOY and DONE all fall through to the final message.
		if (state == STATE_SWIPE) text = RsLocale.localize("Swipe the screen to see weather changes over time");
		else if (state == STATE_SECOND_SWIPE) text = RsLocale.localize("And one more time");
		else if (state == STATE_LIVE) text = RsLocale.localize("Press the 'LIVE' button to return to current time");
		else text = RsLocale.localize("Watch weather with pleasure");
		hintLabel.setText(text);
	}

	public boolean isEnjoyed() {
		// Becomes true once enjoy has run and stays true after finish.
		return this.enjoyed;
	}

}
