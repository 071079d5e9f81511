/*
 * Screen box that hosts the landscape stage and the panels around it, and dims the scene with a
 * shared black backdrop quad. The constructor prepares the backdrop and its alpha tween.
 * initialize needs yoStage assigned first: it builds the prompt layout and HUD selection state,
 * hooks landscape change and resize so updateHudConflict keeps hudLayout's index current, then
 * lets the subclass fill the scene in buildScene. beginPanelToggle, updatePanelToggle and
 * endPanelToggle are called in that order to drive the expand controller's morph from a drag
 * phase. Disposal unhooks listeners and helpers in doBeforeChildrenDispose before doDispose drops
 * promptLayout, hudLayout and yoStage.
 */
package yo.app.alarm;

import rs.lib.ScreenInfo;
import rs.lib.animation.Tween;
import rs.lib.animation.TweenAdapter;
import rs.lib.animation.TweenEvent;
import rs.lib.view.box.ActorSizer;
import rs.lib.view.box.RsBox;
import rs.lib.ui.button.RootContainer;
import rs.lib.ui.button.SelectionState;
import rs.lib.ui.button.UiManager;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.ColoredQuad;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.text.cache.TextField;
import yo.app.App;
import yo.app.screen.ExtraPanel;
import yo.app.stage.InspectorPanelController;
import yo.app.screen.PromptLayout;
import yo.app.stage.SplashHero;
import yo.app.ballgame.AbstractMiniGame;
import yo.app.socialink.SocialLinkPanel;
import yo.app.widget.WidgetContainer;
import yo.app.view.ViewLayer;
import yo.host.build.settings.InspectorSettings;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.LandPart;
import yo.lib.yogl.stage.landscape.Landscape;

public abstract class AbstractLandscapeScreen extends RsBox {
	/**
	 * Values for the dayPart argument of setBackdropVisible: DAY_ABOVE inserts the backdrop just
	 * after mainView in the child list, and any other value, such as DAY_BELOW, inserts it at
	 * mainView's own index, before it.
	 */
	public static int DAY_ABOVE = 1;
	public static int DAY_BELOW = 2;
	private PromptLayout promptLayout;
	private Tween yTween;
	/**
	 * True only between beginPanelToggle and endPanelToggle when that toggle actually started a
	 * morph; updatePanelToggle drives the morph only while it is set.
	 */
	private boolean isTransitioning;
	/**
	 * Landscape currently carrying resizeListener, remembered so the listener can be taken off
	 * when the stage switches landscapes or the screen is disposed.
	 */
	private Landscape landscape;
	/**
	 * Its selected index is written by updateHudConflict: a pixel row derived from the landscape,
	 * or -1 when the manifest gives no conflict level.
	 */
	private SelectionState hudLayout;
	
	protected ColoredQuad backdropQuad;

	public YoStage yoStage;

	protected App app;

	protected SlidingPanel mainView;

	protected DisplayObjectContainer backdrop;

	protected SocialLinkPanel socialLinkPanel;

	protected PromptLayoutController promptLayoutController;

	protected ForecastPanelController forecastController;

	protected SunPanel sunPanel;

	protected InfoFlowLayout infoFlowLayout;

	protected InspectorPanelController expandController;

	protected OverlayView overlay;

	protected LiveButtonController liveButtonController;

	protected PrecipitationChanceView rainView;

	protected RestoreViewController restoreViewController;

	protected WidgetContainer widgetContainer;

	protected ViewLayer viewLayer;

	protected ExtraPanel extraPanel;
	
	protected PullToRefreshController pullToRefreshController;

	protected AlarmPrompt alarmPrompt;
	
	/**
	 * minigame
	 */
	protected AbstractMiniGame gameBox;

	/**
	 * One alpha tween on backdropQuad, shared by every backdrop animation, so a new
	 * animateBackdrop call retargets and restarts the same tween.
	 */
	private Tween alphaTween;
	
	/**
	 * Moves resizeListener to the new landscape only when the stage's landscape actually changed,
	 * then recomputes the HUD conflict in either case.
	 */
	private EventListener landscapeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Landscape newLandscape = yoStage.getLandscape();
			
			if (landscape != newLandscape) {
				if (landscape != null) {
					landscape.onResize.removeListener(resizeListener);
				}
				landscape = newLandscape;
				newLandscape.onResize.addListener(resizeListener);
			}
			
			updateHudConflict();
		}
	};
	
	private EventListener resizeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateHudConflict();
		}
	};

	public float offsetX = 0;

	public float offsetY = 0;

	/**
	 * NaN makes the first animateY call differ from any target, since NaN never equals a float.
	 */
	private float lastY = Float.NaN;
	
	/**
	 * Drag phase at which beginPanelToggle was called; updatePanelToggle measures movement from
	 * here.
	 */
	private float startPhase = 0;
	
	/**
	 * Morph phase at toggle start: 1 or 0 from the folder state, or the live morph phase if a
	 * morph was already running.
	 */
	private float startOpen = 0;
	
	public AbstractLandscapeScreen(App app) {
		this.app = app;

		this.backdropQuad = new ColoredQuad();
		backdropQuad.setColor(0);
		alphaTween = Tween.to(backdropQuad, "alpha");
	}

	public void initialize() {
		promptLayout = new PromptLayout(app, this.stage);
		promptLayout.init();
		hudLayout = new SelectionState();
		// yoStage must already be set. The current landscape is hooked directly below, since
		// landscapeListener only reacts to change events.
		this.yoStage.onLandscapeChange.addListener(landscapeListener);
		Landscape landscape = this.yoStage.getLandscape();
		if (landscape != null) {
			landscape.onResize.addListener(resizeListener);
			this.landscape = landscape;
		}
		// Runs after hudLayout and the landscape hooks exist, so a subclass scene can rely on
		// them; viewLayer and extraPanel are created only afterwards.
		buildScene();
		
		this.viewLayer = new ViewLayer(this.app);
		this.viewLayer.init();
		
		this.extraPanel = new ExtraPanel(this.app);
		this.extraPanel.init();
		
		getThreadController().getQueue().flush();
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// The tween is cancelled and dropped only if it is still running.
		if (this.alphaTween.isRunning()) {
			this.alphaTween.cancel();
			this.alphaTween = null;
		}
		
		if (backdropQuad != null) {
			backdropQuad.dispose();
			backdropQuad = null;
		}

		// promptLayout is non-null only after initialize, so listeners and the widget container
		// are released only when they could have been set up. Each field is nulled so a repeated
		// call does nothing more.
		if (promptLayout != null) {
			this.yoStage.onLandscapeChange.removeListener(landscapeListener);
			if (landscape != null) {
				landscape.onResize.removeListener(resizeListener);
				landscape = null;
			}
			if (this.widgetContainer != null) {
				this.widgetContainer.dispose();
				this.widgetContainer = null;
			}
		}
		
		if (this.viewLayer != null) {
			this.viewLayer.dispose();
			this.viewLayer = null;
		}
		
		if (this.extraPanel != null) {
			this.extraPanel.dispose();
			this.extraPanel = null;
		}
		
		if (this.pullToRefreshController != null) {
			this.pullToRefreshController.unregister();
			this.pullToRefreshController = null;
		}
	}

	@Override
	protected void doDispose() {
		if (promptLayout != null) {
			promptLayout.dispose();
			promptLayout = null;
		}
		
		this.hudLayout = null;
		// yoStage is still dereferenced by doBeforeChildrenDispose to remove landscapeListener, so
		// that method has to run before this one.
		this.yoStage = null;
	}

	protected abstract void buildScene();

	public void beginPanelToggle(float startPhase, boolean open) {
		this.startPhase = startPhase;
		Boolean enabled = this.stage.isPortrait();
		// On phones a morph needs portrait; on other devices this step always allows it. The next
		// line also requires an active morph or a visible inspector, and a requested open state
		// that differs from the folder's.
		this.isTransitioning = ScreenInfo.isPhone&&(!enabled.booleanValue()) ? false : true;
		this.isTransitioning = isTransitioning&&(expandController.isMorphing() || InspectorSettings.isVisible()) && expandController.getFolder().isOpen() != open;
		
		if (isTransitioning) {
			if (!open) {
				// When closing, the temperature indicator stops being expandable before the morph
				// starts.
				expandController.getTemperatureIndicator().setExpandable(false);
			}
			this.startOpen = expandController.getFolder().isOpen() ? 1 : 0;
			
			if (expandController.isMorphing()) {
				// Resuming from the live phase keeps an interrupted morph from jumping.
				this.startOpen = expandController.getMorphPhase();
			}
			expandController.startMorph(open);
		}
		// Forecast panel and time bar stay non-interactive for the whole drag, whether or not a
		// morph runs; endPanelToggle restores them.
		forecastController.getPanel().setInteractive(false);
		this.sunPanel.getTimeBar().setInteractive(false);
	}

	public void updatePanelToggle(float phase) {
		this.sunPanel.getTimeBar().getCursor().setAlphaPhase(phase);
		if (this.isTransitioning) {
			// Morph phase is startOpen shifted by the drag distance and clamped to 0..1; e.g.
			// startOpen 1, startPhase 0.3 and phase 0.1 give 1 + 0.1 - 0.3 = 0.8.
			float morphPhase = Math.min(1, Math.max(0, this.startOpen + phase - this.startPhase));
			expandController.setMorphPhase(morphPhase);
		}
	}

	public void endPanelToggle() {
		if (isTransitioning) {
			isTransitioning = false;
			float morphPhase = expandController.getMorphPhase();
			// A phase at either end completes the morph in place; otherwise it animates to the
			// nearer end, where above 0.5 opens and exactly 0.5 closes.
			if (morphPhase == 0||morphPhase == 1) {
				expandController.finishMorph();
			}
			else {
				expandController.animateOpen(morphPhase > 0.5 ? true : false);
			}
		}
		this.forecastController.getPanel().setInteractive(true);
		this.sunPanel.getTimeBar().setInteractive(true);
	}

	public void addGameBox(AbstractMiniGame gameBox) {
		this.addChild(gameBox);
		this.gameBox = gameBox;
		this.invalidate();
		// apply lays the new game box out at once, whereas removeGameBox only invalidates.
		this.apply();
	}

	public void removeGameBox() {
		if (gameBox == null) {
			throw new Error("myGameBox is null");
		}

		removeChild(gameBox);
		gameBox = null;
		this.invalidate();
	}

	public App getApp() {
		return this.app;
	}

	public LiveButtonController getLiveButtonController() {
		return this.liveButtonController;
	}

	public WidgetContainer getWidgetContainer() {
		return this.widgetContainer;
	}

	public InspectorPanelController getExpandController() {
		return this.expandController;
	}

	public ForecastPanelController getForecastController() {
		return this.forecastController;
	}

	public SunPanel getSunPanel() {
		return this.sunPanel;
	}

	public PromptLayout getPromptLayout() {
		return this.promptLayout;
	}

	public AlarmPrompt getAlarmPrompt() {
		return this.alarmPrompt;
	}
	
	public OverlayView getOverlay () {
		return this.overlay;
	}
	
	public SlidingPanel getMainView() {
		return mainView;
	}
	
	public SelectionState getHudLayout() {
		return hudLayout;
	}

	protected void animateY(float y) {
		// A target equal to the previous call's is ignored, so an unchanged layout does not
		// restart the tween.
		if (this.lastY == y) return;
		this.lastY = y;
		
		
		// On first use the tween is created with a 250 ms duration and mainView is placed at y
		// directly, so the first call has nothing visible to animate.
		if (this.yTween == null) {
			this.yTween = Tween.to(mainView, "y");
			this.yTween.setDuration(250);
			mainView.setY(y);
		}
		this.yTween.setTargets(y);
		// A running tween is cancelled and then started again toward the new target.
		if (this.yTween.isRunning()) {
			this.yTween.cancel();
		}
		
		this.yTween.start();
	}

	public PromptLayoutController getPromptLayoutController() {
		return promptLayoutController;
	}
	
	public void setBackdropVisible(boolean value) {
		setBackdropVisible(value, DAY_ABOVE);
	}

	public void setBackdropVisible(boolean value, int dayPart) {
		// The index is read before placing backdropQuad; DAY_ABOVE adds 1 to land just after mainView.
		int index = dayPart == DAY_ABOVE ? this.children.indexOf(this.mainView)+1 : this.children.indexOf(this.mainView);
		ActorSizer.addOrRemove(this, this.backdropQuad, value, index);
		// Alpha is forced to 0.5 on every call, showing or hiding; animateBackdrop overrides it
		// with 0 right after when fading in.
		this.backdropQuad.setAlpha(0.5f);
		this.invalidate();
	}
	
	public void setBackdropInteractive(boolean b) {
		this.backdropQuad.setInteractive(b);
	}

	public void fadeBackdrop(boolean value) {
		// Fading in takes 800 ms and fading out 1600 ms, both toward alpha 0.4.
		animateBackdrop(value, value ? 800 : 1600, 0.4f);
	}
	
	public void animateBackdrop(boolean show, long duration, float alpha) {
		alphaTween.setDuration(duration);
		// Only a detached backdrop is inserted, before mainView via DAY_BELOW, and it starts at
		// alpha 0 so the tween fades it in.
		if (show && this.backdropQuad.parent == null) {
			setBackdropVisible(true, DAY_BELOW);
			backdropQuad.setAlpha(0);			
		}
		
		if (!show) {
			// The one-shot listener removes itself and detaches the backdrop once the fade ends;
			// setBackdropVisible(false) uses the default DAY_ABOVE index.
			alphaTween.addListener(new TweenAdapter() {
				@Override
				public void onTweenEnd(TweenEvent event) {
					super.onTweenEnd(event);
					alphaTween.removeListener(this);
					setBackdropVisible(false);
				}
			});
		}
		alphaTween.setTargets(alpha);
		alphaTween.start();
	}
	
	public void showMessage(String message) {
		App app = getApp();
		UiManager uiManager = app.getView().getStage().getUiManager();
		RootContainer appUiView = uiManager.rootContainer;
		SplashHero hero = new SplashHero(appUiView, this);
		// The splash is centred horizontally and anchored by its top at the bottom of mainView,
		// growing from 1.2 to 2.4 scale over 4000 ms.
		hero.posX = this.getWidth()/2;
		hero.posY = this.getMainView().getHeight();
		hero.setPivotMode(SplashHero.PIVOT_TOP);
		hero.setStartScale(1.2f);
		hero.setEndScale(2.4f);
		hero.setDurationMs(4000);
		// Colour and alpha come from the UI manager's "color" and "alpha" entries; the label width
		// is capped at 600 times qualityScale.
		float alpha = (Float)uiManager.get("alpha");
		Integer color = (Integer)uiManager.get("color");
		hero.color = color;
		hero.alpha = alpha;
		TextField label = hero.getHero();
		label.setText(message);
		label.setMaxWidth(uiManager.qualityScale * 600);
		
		animateBackdrop(true, 800, 0.4f);
		
		// When the splash starts fading out, the backdrop fades to 0 over 1600 ms and is then
		// detached, unless the screen was disposed by then.
		hero.fadeOutStarted.addOnceListener(new EventListener() {
			@Override
			public void onEvent(Event event) {
				if (!myIsDisposed) {
					animateBackdrop(false, 1600, 0);
				}
			}
		});
		hero.start();
	}
	
	/**
	 * Requires a landscape on the stage. The index is height + landScale * (level * vectorScale -
	 * landHeight), truncated to int; e.g. height 1000, scale 0.5, land height 800, level 100 and
	 * vector scale 2 give 1000 + 0.5 * (200 - 800) = 700.
	 */
	private void updateHudConflict() {
		Landscape landscape = yoStage.getLandscape();
		LandPart land = landscape.getLand();
		int hudConflictLevel = landscape.info.getManifest().getHudConflictLevel();
		int hudLayoutIndex = -1;
		if (hudConflictLevel != -1) {
			hudLayoutIndex = (int) (getHeight() + (landscape.getLand().getScale() * (-land.getHeight() + hudConflictLevel * landscape.getVectorScale())));
		}
		hudLayout.setSelectedIndex(hudLayoutIndex);
	}
}
