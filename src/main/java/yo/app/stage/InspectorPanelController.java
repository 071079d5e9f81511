/*
 * Drives the inspector folder panel: whether it is open, and the morph that animates it between
 * closed and open. attachInspector must run first, because it creates the folder and the timer and
 * hooks the listeners that detach later removes. A morph is either manual, with outside code
 * calling startMorph, setMorphPhase and finishMorph, or timed, with animateOpen advancing the
 * phase on morphTimer. Both kinds end in completeMorph, which picks the open state from the phase.
 * On phones the morph also slides the time indicator and the live button.
 */
package yo.app.stage;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.App;
import rs.lib.ScreenInfo;
import rs.lib.animation.PointAnimator;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.Button2;
import rs.lib.util.DelayTimer;

import yo.app.alarm.AbstractLandscapeScreen;
import yo.host.Host;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.HudSettings;
import yo.host.build.settings.InspectorSettings;
import yo.host.build.settings.Options;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.yogl.ui.TemperatureIndicator;
import yo.lib.yogl.ui.TimeIndicator;
import yo.lib.yogl.ui.inspector.Inspector;
import yo.lib.yogl.ui.inspector.InspectorFolder;

public class InspectorPanelController {
	private InspectorFolder folder;
	private AbstractLandscapeScreen screen;
	/**
	 * Runs once the inspector finishes init and its swipe controller exists. From then on, a swipe
	 * start cancels any pending press on the folder, so a swipe is not taken as a tap.
	 */
	private EventListener swipeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			inspector.getSwipeController().onSwipeStart.addListener(cancelPressListener);
		}
	};
	private EventListener expandHintListener = new EventListener() {
		public void onEvent(Event e) {
			// Options changes are moved onto the screen's thread before the open state and the
			// expand hint are recomputed.
			screen.getThreadController().queueEvent(new Runnable() {
				@Override
				public void run() {
					updateOpenState(false);
					temperatureIndicator.setExpandHintVisible(!GeneralSettings.isTutorialInspectorComplete());
				}
			});
		}
	};
	private EventListener noopListener = new EventListener() {
		@Override
		public void onEvent(Event e) {

		}
	};
	private EventListener stageUpdateListener = new EventListener() {
		public void onEvent(Event event) {
			updateOpenState(false);
		}
	};
	private EventListener cancelPressListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			folder.cancelPress();
		}
	};
	/**
	 * Taps are ignored during a manual drag that has no timed animation, and the main view
	 * collapses instead when the HUD is hidden. While morphing, the target is the reverse of
	 * morphTargetOpen. actionPending marks that the end state should be stored.
	 */
	private EventListener actionListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (manualMorphing && !animating) return;
			if (!HudSettings.isVisible()) {
				screen.getMainView().collapse();
				return;
			}
			boolean open = !folder.isOpen();
			if (manualMorphing) open = !morphTargetOpen;
			actionPending = true;
			animateOpen(open);
		}
	};
	private TemperatureIndicator temperatureIndicator;

	private Inspector inspector;
	private boolean manualMorphing;
	private boolean morphTargetOpen;
	private PointAnimator timeIndicatorMorph;
	private PointAnimator secondaryMorph;
	private EventListener pageChangeListener = new EventListener() {
		public void onEvent(Event e) {
			App.getInstance().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					InspectorSettings.markPageChanged();
				}
			});
		}
	};
	private DelayTimer morphTimer;
	private MomentModel momentModel;

	public InspectorPanelController(AbstractLandscapeScreen screen) {
		this.screen = screen;
	}

	public InspectorFolder attachInspector(Inspector inspector, TemperatureIndicator tempIndicator) {
		if (folder == null) {
			momentModel = screen.getApp().getModel().getMomentModel();
			this.inspector = inspector;
			temperatureIndicator = tempIndicator;
			folder = new InspectorFolder(this.inspector, this.temperatureIndicator);
			folder.init();

			folder.setHudReadConflict(screen.getHudLayout());
			updateOpenState(true);
			folder.onAction.addListener(actionListener);
			Options.getLoaded().onChange.addListener(expandHintListener);
			screen.stage.onResize.addListener(stageUpdateListener);
			this.inspector.onPageChange.addListener(pageChangeListener);
			momentModel.onChange.addListener(noopListener);
			this.inspector.afterInit.addListener(swipeListener);
			morphTimer = new DelayTimer(1);
			temperatureIndicator.setExpandHintVisible(!GeneralSettings.isTutorialInspectorComplete());
		}
		// Runs on every call, not just the first, and reports whether the folder is open and
		// whether the inspector page has been changed.
		Tracker tracker = Host.getInstance().getTracker();
		tracker.send(new HitBuilders.EventBuilder().setCategory("state").setAction("inspectorOpen").setLabel(folder.isOpen() ? "yes" : "no").build());
		tracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("inspectorSwipe").setLabel(InspectorSettings.isPageChanged() ? "no" : "yes").build());

		return folder;
	}

	public void detach() {
		if (folder == null) return;
		// A running timed animation is stopped first, so no tick reaches the disposed folder.
		if (animating) stopAnimation();
		momentModel.onChange.removeListener(noopListener);
		Options.getLoaded().onChange.removeListener(expandHintListener);
		screen.stage.onResize.removeListener(stageUpdateListener);
		inspector.afterInit.removeListener(swipeListener);
		folder.onAction.removeListener(actionListener);
		// The cancel listener is only added after the inspector initializes, so it is only removed
		// in that case.
		if (inspector.isInitialized()) inspector.getSwipeController().onSwipeStart.removeListener(cancelPressListener);
		inspector.onPageChange.removeListener(pageChangeListener);
		folder.dispose();
		folder = null;
	}

	private void updateOpenState(boolean animate) {
		boolean openState = HudSettings.isVisible() && InspectorSettings.isVisible();
		Boolean complete = screen.stage.isPortrait();
		// On phones the stage state must also allow the folder to be open
		openState = openState && ScreenInfo.isPhone ? openState && complete : openState;
		// Example: with HUD and inspector both visible on a phone in landscape, the wanted state
		// is false, so an open folder closes. On other screens orientation is ignored.
		if (folder.isOpen() == openState) return;
		// Without animate, the folder itself changes only on phones. With animate, the morph phase
		// jumps straight to 1 or 0 instead of playing.
		if (animate || ScreenInfo.isPhone) {
			folder.setOpen(openState);
			if (animate) setMorphPhase(openState ? 1 : 0);
		}
		screen.invalidate();
		screen.apply();

	}

	public InspectorFolder getFolder() {
		return folder;
	}

	private float morphPhase = 0;

	public void startMorph(boolean open) {
		if (manualMorphing) {
			if (animating) stopAnimation();
			return;
		}
		prepareMorph(open);
	}

	/**
	 * Enters manual mode and builds the phone-only animators from the current positions;
	 * setMorphPhase then moves them.
	 */
	private void prepareMorph(boolean open) {
		manualMorphing = true;
		morphTargetOpen = open;
		timeIndicatorMorph = null;
		secondaryMorph = null;
		folder.startManualMorph(open);
		float scale = folder.stage.getUiManager().qualityScale;
		TimeIndicator timeIndicator;
		if (ScreenInfo.isPhone) {
			timeIndicator = screen.getOverlay().getTimeIndicator();
			timeIndicatorMorph = new PointAnimator(timeIndicator);
			timeIndicatorMorph.setStartValues(timeIndicator.getX(), timeIndicator.getY());
			// The end position is fully past the left edge plus a margin: width 200 and scale 2
			// give an end X of -260.
			timeIndicatorMorph.setEndValues(-timeIndicator.getWidth() - 30 * scale, timeIndicator.getY());
			Button2 button = screen.getLiveButtonController().getButton();
			if (button != null && button.isVisible()) {
				secondaryMorph = new PointAnimator(button);
				// The button starts just below the time indicator. In right-to-left layouts it
				// starts below the temperature indicator under the folder top instead. It ends
				// below the full inspector view.
				float y = timeIndicator.getY() + timeIndicator.getHeight() + screen.offsetY;
				if(RsLocale.isRtl) {
					y = getFolder().getY() + temperatureIndicator.getHeight() + screen.offsetY + 15 * scale;
				}
				secondaryMorph.setStartValues(button.getX(), y);
				Inspector inspector = folder.getFullView();
				secondaryMorph.setEndValues(button.getX(),  folder.getY() + inspector.getHeight() + screen.offsetY);
			}
		}

	}

	public void setMorphPhase(float value) {
		morphPhase = value;
		folder.setMorphingPhase(value);
		double t;
		float p;
		if (timeIndicatorMorph != null) {
			p = value;
			// Maps phase 0.2..0.7 onto 0..1 and clamps outside that range: phase 0.45 gives 0.5,
			// and phase 0.1 gives 0.
			t = (float)Math.min(1, Math.max(0, (p - 0.2) * 2));
			timeIndicatorMorph.animate((float)t);
		}
		if (secondaryMorph != null) {
			p = value;
			t = (float)Math.min(1, Math.max(0, (p - 0.2) * 2));
			secondaryMorph.animate((float)t);
		}
	}

	public float getMorphPhase() {
		return morphPhase;
	}

	public void finishMorph() {
		completeMorph();
	}

	/**
	 * Leaves manual mode. Only a phase above 0.5 settles open, so a phase of exactly 0.5 settles
	 * closed.
	 */
	public void completeMorph() {
		manualMorphing = false;
		boolean open = morphPhase > 0.5f;
		folder.setOpen(open);
		folder.finishManualMorph();
	}

	private boolean actionPending = false;
	private boolean animating = false;
	private float morphProgress = 0f;
	private float morphSpeed = 0.004f;
	private long lastTickTime;
	public void animateOpen(boolean open) {
		// The direction is set before the running check, so a call during an animation reverses it
		// instead of restarting it.
		morphSpeed = Math.abs(morphSpeed) * (open ? 1 : -1);
		if (animating) return;
		animating = true;
		// A fresh timed morph starts from the closed or open end; one that takes over a manual
		// drag continues from the current phase.
		if (!manualMorphing) {
			prepareMorph(open);
			morphProgress = open ? 0 : 1;
		} else {
			morphProgress = morphPhase;
		}
		morphTimer.onTick.addListener(morphTickListener);
		lastTickTime = System.currentTimeMillis();
		morphTimer.start();
	}
	private Interpolator interpolator = new AccelerateDecelerateInterpolator();

	private void stopAnimation() {
		if (!animating) return;
		morphTimer.stop();
		morphTimer.onTick.removeListener(morphTickListener);
		animating = false;
	}

	/**
	 * Advances by elapsed time, not per tick: at 0.004 per millisecond a full run takes 250 ms,
	 * and a 16 ms gap adds 0.064. Crossing 0 or 1 clamps the progress and ends the run. The
	 * progress is eased on an accelerate-decelerate curve before it becomes the phase.
	 */
	private EventListener morphTickListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			long time = System.currentTimeMillis();
			long dt = time - lastTickTime;
			lastTickTime = time;
			boolean end = false;
			morphProgress += morphSpeed * dt;
			if (morphSpeed > 0) {
				if (morphProgress > 1) {
					end = true;
					morphProgress = 1;
				}
			} else {
				if (morphProgress < 0) {
					end = true;
					morphProgress = 0;
				}
			}
			float p = interpolator.getInterpolation(morphProgress);
			setMorphPhase(p);
			if (end) {
				onAnimationEnd();
			}
		}
	};

	/**
	 * The timer stops before completeMorph settles the folder, and notifyAction then stores that
	 * settled phase.
	 */
	private void onAnimationEnd() {
		stopAnimation();
		completeMorph();
		notifyAction();
	}

	/**
	 * Only an animation started by a folder action is stored. The open state is read here and
	 * captured for the main-thread task.
	 */
	private void notifyAction() {
		if (actionPending) {
			actionPending = false;
			final boolean open = morphPhase > 0.5f;
			App.getInstance().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					InspectorSettings.setVisible(open);
				}
			});
		}
	}

	public Inspector getInspector() {
		return inspector;
	}

	public TemperatureIndicator getTemperatureIndicator() {
		return temperatureIndicator;
	}

	public boolean isMorphing() {
		return manualMorphing;
	}
}
