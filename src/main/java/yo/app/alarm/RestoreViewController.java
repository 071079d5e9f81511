/*
 * Manages a "Restore view" undo button that slides in while the landscape is being transformed and
 * for a while after. updateVisibility derives shown from three sources: the prompt layout's
 * transforming state, a running restore timer, and the button being pressed. Each change of shown
 * slides the button between shownX and hiddenX. A click resets the landscape to its default
 * transform, clears the saved transform for the current orientation and stops the timer. Locale
 * changes relabel the button. While the button is shown, a landscape change stops the timer.
 * detach removes the listeners and drops the timer.
 */
package yo.app.alarm;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.animation.Tween;
import rs.lib.animation.TweenEvent;
import rs.lib.animation.TweenListener;
import rs.lib.display.DisplayObject2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.Button2;
import rs.lib.texture.TextureAtlas;
import rs.lib.util.DelayTimer;
import yo.lib.YoSession;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;

public class RestoreViewController {
	private AbstractLandscapeScreen landscapeView;
	private Button2 undoButton;
	private boolean shown;
	private Tween slideTween;
	private int hiddenX = 0;
	private int shownX = 0;
	private float currentX = Float.NaN;
	private DelayTimer restoreTimer;
	private final EventListener transformingListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			boolean isTransforming = landscapeView.getPromptLayout().isTransforming();
			// When a transform ends while the button is shown, the timer keeps it visible for one
			// more delay.
			if (!isTransforming && shown) {
				if (restoreTimer == null) {
					restoreTimer = new DelayTimer(10000, 1);
					restoreTimer.onTick.addListener(timerListener);
				}
				// Cancel then start restarts the delay from zero at every transform end.
				restoreTimer.cancel();
				restoreTimer.start();
			}
			Logger.log("onLandscapeTransformingChange, b=" + isTransforming);
			updateVisibility();
		}
	};
	private EventListener refreshListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The relabel is posted to the screen's thread controller instead of running inside
			// the locale callback.
			landscapeView.getThreadController().post(new Runnable() {
				
				@Override
				public void run() {
					refreshLabel();		
				}
			});
		}
	};

	public RestoreViewController(AbstractLandscapeScreen screen) {
		this.landscapeView = screen;
		RsLocale.observer.addListener(this.refreshListener);
		screen.getPromptLayout().transformEvent.addListener(transformingListener);
		this.undoButton = new Button2();
		this.undoButton.active = true;
		this.undoButton.init();
		this.undoButton.setValueModel(screen.getHudLayout());
		TextureAtlas atlas = YoSession.getCurrent().uiAtlas;
		DisplayObject2 icon = atlas.createNamedRegion("undo");
		this.undoButton.setAlign(Button2.alignLeft);
		this.undoButton.setIcon(icon);
		this.undoButton.onClick.addListener(this.undoListener);
		this.undoButton.onStateChange.addListener(this.stateListener);
		this.undoButton.ensureLabel().setText(RsLocale.localize("Restore view"));
		// shown starts false, so this call only acts if a transform is already in progress.
		updateVisibility();
	}
	
	public void detach () {
		if (this.undoButton != null) {
			this.undoButton.onClick.removeListener(this.undoListener);
			this.undoButton.onStateChange.removeListener(this.stateListener);
		}
		RsLocale.observer.removeListener(this.refreshListener);
		this.landscapeView.getPromptLayout().transformEvent.removeListener(transformingListener);
        YoStage yoStage = this.landscapeView.getApp().getView().screen.yoStage;
        // The landscape listener is registered only while the button is shown, so it is checked
        // before removal.
        if (yoStage.onLandscapeChange.hasListener(this.landscapeListener)) yoStage.onLandscapeChange.removeListener(this.landscapeListener);
        if (restoreTimer != null) {
        	restoreTimer.onTick.removeListener(timerListener);
        	if (restoreTimer.isRunning()) restoreTimer.stop();
        	restoreTimer = null;
        }
	}

    private void refreshLabel() {
        getUndoButton().getLabel().setText(RsLocale.localize("Restore view"));
        getUndoButton().invalidate();
    }
    
	public void updateVisibility() {
		if (this.undoButton == null) return;
		boolean isShown = landscapeView.getPromptLayout().isTransforming() || (this.restoreTimer != null && this.restoreTimer.isRunning()) || this.undoButton.getState() == Button2.stateDown;
		// Returns early when nothing changed, so the landscape listener is not added twice.
		if (this.shown == isShown) return;
		this.shown = isShown;
		this.landscapeView.invalidate();
        YoStage yoStage = landscapeView.getApp().getView().screen.yoStage;
		if (this.shown) {
	        yoStage.onLandscapeChange.addListener(landscapeListener);
	        // Without a parent the slide is skipped; a later setShownX can still apply it.
	        if (this.undoButton.parent != null) {
	        	slideTo(this.shownX);
	        }
		}
		else {
	        yoStage.onLandscapeChange.removeListener(landscapeListener);
	        slideTo(this.hiddenX);
		}
	}
	
	private EventListener stateListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Releasing the button re-evaluates visibility, because being pressed is one reason to
			// stay shown.
			if (undoButton.getState() == Button2.stateUp) {
				updateVisibility();
				return;
			}
		}
	};
	
	private EventListener undoListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
            Logger.log("action");
            Landscape landscape = landscapeView.getApp().getView().screen.yoStage.getLandscape();
            landscape.animateTransform(landscape.getDefaultTransform(), 0.001f);
            // Uses key 1 for portrait and 2 otherwise. The stored transform for that key is
            // cleared, then the change is dispatched on the UI queue.
            int orientation = landscape.stage.isPortrait() ? 1 : 2;
            landscape.info.requestLocalInfo().getOrientationInfo(orientation).transform = null;
			App.getInstance().uiQueue.post(new Runnable() {
				
				@Override
				public void run() {
					LandscapeInfoCollection.geti().dispatchLocalInfoChange();
				}
			});
            // Stopping the timer removes it as a reason to stay shown before visibility is
            // evaluated again.
            if (restoreTimer != null) restoreTimer.stop();
            updateVisibility();
		}
	};
	
	private EventListener timerListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			updateVisibility();
		}
	};
	
	public boolean isShown() {
		return this.shown;
	}
	
	private void slideTo(float x) {
		// Repeated x values are ignored. The first call places the button directly at x and only
		// builds the tween; later calls retarget the tween and restart it.
		if (this.currentX == x) return;
		this.currentX = x;
		if (this.slideTween == null) {
			this.slideTween = Tween.to(this.undoButton, "x", new float[0]);
			this.slideTween.setDuration(500);
			this.undoButton.setX(x);
			this.slideTween.addListener(new TweenListener() {
				@Override
				public void onTweenStart(TweenEvent event) {
					undoButton.setVisible(true);
				}
				
				@Override
				public void onTweenResume(TweenEvent event) {
				}
				
				@Override
				public void onTweenPause(TweenEvent event) {
				}
				
				@Override
				public void onTweenEnd(TweenEvent event) {
					// At the end, visibility follows shown, so the button hides after sliding out
					// and stays visible after sliding in.
					undoButton.setVisible(shown);
				}
			});
			return;
		}
		else {
			this.slideTween.setTargets(new float[] {x});
			if (this.slideTween.isRunning()) this.slideTween.cancel();
		}
		this.slideTween.start();
	}

    private EventListener landscapeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
        	// A landscape change ends the timer phase. The button stays only while a transform is
        	// in progress or it is pressed.
        	if (restoreTimer == null) return;
        	restoreTimer.stop();
        	updateVisibility();
        }
    };

	public Button2 getUndoButton() {
		return this.undoButton;
	}
	
	public void setShownX(int value) {
		if (this.shownX == value) return;
		this.shownX = value;
		// Moves the button only if it is currently in the matching state; the same holds for
		// setHiddenX.
		if (this.shown) slideTo(this.shownX);
	}
	
	public void setHiddenX(int value) {
		if (this.hiddenX == value) return;
		this.hiddenX = value;
		if (!this.shown) slideTo(this.hiddenX);
	}
}
