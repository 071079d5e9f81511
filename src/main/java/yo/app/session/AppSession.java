/*
 * Holds one app session's view state: showLandscape builds the stage view and keeps it sized to
 * the stage, helper controllers are created lazily, and dispose tears all of it down. A mini game
 * is held from startGame until the game's first event; gameReady and readyEvent are updated
 * through posts to the main thread. stopGame posts its work to the GL thread, and the disposed
 * flag guards that task if it runs after dispose.
 */
package yo.app.session;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import rs.lib.Logger;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.ui.button.UiManager;

import yo.activity.guide.InfoHelper;
import yo.activity.guide.MenuHelper;
import yo.activity.guide.TutorialTimeSwipeController;
import yo.app.App;
import yo.app.alarm.AbstractLandscapeScreen;
import yo.app.ballgame.AbstractMiniGame;
import yo.app.widget.WidgetContainer;
import yo.app.view.AppViewHost;
import yo.app.view.StageView;
import yo.host.controller.WaitScreenController;
import yo.lib.yogl.stage.landscape.Landscape;

public class AppSession {
	private boolean disposed;
	private StageView landscapeView;
	private WaitScreenController waitScreenController;
	private MenuHelper menuHelper;
	private InfoHelper infoHelper;
	private TutorialTimeSwipeController timeSwipeController;
	private Stage stage;
	private App app;
	private Object bannerController;

	public AppSession(App app) {
		this.app = app;
	}

	public void dispose() {
		// Set first so a GL-thread task posted by stopGame that runs later sees the flag and
		// returns without touching the game.
		disposed = true;
		if(landscapeView != null) {
			landscapeView.dispose();
		}

		// The controller is disposed through reflection, as it was started; a failure is logged
		// and the field is cleared anyway.
		if (bannerController!= null) {
			try {
                Method m = bannerController.getClass().getMethod("dispose");
                m.invoke(bannerController);
			} catch ( NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
				Logger.logException(e);
			}
			bannerController = null;
		}

		Stage stage = this.stage;
		// stage is only set by showLandscape, so the listener removal and helper cleanup below run
		// only after a landscape was shown.
		if (stage == null) return;
		stage.onResize.removeListener(this.resizeListener);

		if (menuHelper != null) {
			menuHelper.dispose();
			menuHelper = null;
		}
		if (infoHelper != null) {
			infoHelper.dispose();
			infoHelper = null;
		}
		if (timeSwipeController != null) {
			timeSwipeController.stop();
			timeSwipeController = null;
		}
		if (waitScreenController != null) {
			waitScreenController.stop();
			waitScreenController = null;
		}
	}
	
	// The banner controller is looked up by name and driven through reflection
	public void startBannerController () {
		// Any reflection failure is reported as an analytics assert; if start fails after
		// construction, bannerController still holds the instance and dispose will try to dispose
		// it.
		try {
			Constructor<?> c = Class.forName("yo.app.view.ads.BannerController").getConstructor(new Class[]{App.class});
			bannerController = c.newInstance(new Object[]{app});
            Method m = bannerController.getClass().getMethod("start");
            m.invoke(bannerController);
		} catch (NoSuchMethodException e) {
            Logger.analyticsAssertLabeled( "startBannerController()" , e.toString() );
		} catch (ClassNotFoundException e) {
            Logger.analyticsAssertLabeled( "startBannerController()" , e.toString() );
		} catch (IllegalAccessException e) {
            Logger.analyticsAssertLabeled( "startBannerController()" , e.toString() );
		} catch (InvocationTargetException e) {
            Logger.analyticsAssertLabeled( "startBannerController()" , e.toString() );
		} catch (InstantiationException e) {
			Logger.analyticsAssertLabeled( "startBannerController()" , e.toString() );
		}
	}

	public void showLandscape(Landscape landscape) {
		AppViewHost view = this.app.getView();
		
		stage = view.getStage();
		AbstractLandscapeScreen landscapeScreen = view.screen;

		UiManager uiManager = stage.getUiManager();

		landscapeView =
			new StageView(uiManager, landscapeScreen.yoStage.getStageModel());
		landscapeView.init();
		landscapeScreen.initialize();
		// Sized once before the resize listener is added; the listener keeps it in step
		// afterwards.
		updateViewSize();
		
		stage.onResize.addListener(this.resizeListener);
		landscapeScreen.yoStage.selectLandscape(landscape);
	}

	// Stops an unfinished game on the GL thread
	public boolean stopGame () {
		// Returns false without posting when disposed or when no GL thread controller exists.
		if (disposed) return false;
		if (app.glThreadController == null) return false;

		app.glThreadController.post(new Runnable() {
			@Override
			public void run() {
				// Checked again because dispose may run between posting and this task.
				if (disposed) return;
				if (game != null && !game.isEnded()) {
					game.stop();
				}
			}
		});
		// Returns gameReady as it is now, before the posted stop has run.
		return gameReady;
	}

	private EventListener resizeListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			updateViewSize();
		}
	};

	private void updateViewSize() {
		AppViewHost view = this.app.getView();
		Stage stage = view.getStage();
		AbstractLandscapeScreen landscapeScreen = view.screen;
		landscapeScreen.setSize(stage.getWidth(), stage.getHeight());
		landscapeScreen.apply();
	}

	private EventListener gameStartListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			// Fires once per game: restores the interaction and widget layout that startGame
			// turned off, hands the dispose task to the game, then clears gameReady and dispatches
			// readyEvent on the main thread.
			AbstractLandscapeScreen screen = app.getView().screen;
			screen.getMainView().setInteractive(true);
			WidgetContainer widgetContainer = screen.getWidgetContainer();
			if (widgetContainer != null) {
				widgetContainer.applyLayout(true);
			}
			game.runSafely(disposeGameTask);
			rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
				@Override
				public void run() {
					gameReady = false;
					readyEvent.dispatch(null);
				}
			});
		}
	};
	private Runnable disposeGameTask = new Runnable() {
		@Override
		public void run() {
			// Removes the game box before disposing the game and clearing the field, so hasGame
			// returns false from here on.
			app.getView().screen.removeGameBox();
			game.dispose();
			game = null;
		}
	};
	
	public Runnable noOp = new Runnable() {

		@Override
		public void run() {
		}
	};

	/**
	 * Dispatched with a null payload both after startGame and after the game's first event, each
	 * time from a main-thread post.
	 */
	public Signal readyEvent = new Signal();

	/**
	 * Set by the daydream: how to leave it when asked to.
	 */
	public Runnable onFinishRequest;

	public void startGame(AbstractMiniGame g) {
		// Refuses a second game while one is held or still marked ready; the new game is then
		// ignored, not queued.
		if (game != null || gameReady) {
			Logger.logSevere("Game is not null");
			return;
		}

		this.game = g;
		AbstractLandscapeScreen screen = app.getView().screen;
		screen.getMainView().setInteractive(false);
		WidgetContainer widgetContainer = screen.getWidgetContainer();
		if (widgetContainer != null) {
			widgetContainer.applyLayout(false);
		}
		screen.addGameBox(g);
		// The once-listener is added before start, so it is in place for anything start triggers.
		g.events.addOnceListener(gameStartListener);
		g.start();
		rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				gameReady = true;
				readyEvent.dispatch(null);
			}
		});
	}

	public void requestSleep() {
		// Both sleep calls must run on the GL thread; any other thread gets a RuntimeException.
		if(Thread.currentThread() != app.glThreadController.getThread()) {
			throw new RuntimeException("not GL thread");
		}
		if (app.getView() == null) {
			Logger.logSevere("AppViewController.requestSleep(), getView() is null");
			return;
		}
		app.getStage().requestSleep();
	}

	public void requestResume() {
		if(Thread.currentThread() != app.glThreadController.getThread()) {
			throw new RuntimeException("not GL thread");
		}
		app.getStage().releaseSleep();
	}

	public void setWaitScreenController(WaitScreenController waitScreenController)
	{
		this.waitScreenController = waitScreenController;
	}

	public WaitScreenController getWaitScreenController()
	{
		return waitScreenController;
	}


	public TutorialTimeSwipeController getTimeSwipeController () {
		// Helpers are created on first request; dispose nulls them, so a later request builds a
		// fresh one.
		if (timeSwipeController == null) {
			timeSwipeController = new TutorialTimeSwipeController(this.app);
		}
		return timeSwipeController;
	}

	public MenuHelper getMenuHelper () {
		if (menuHelper == null) {
			menuHelper = new MenuHelper(app);
		}
		return menuHelper;
	}
	public InfoHelper getInfoHelper () {
		if (infoHelper == null) {
			infoHelper = new InfoHelper(app);
		}
		return infoHelper;
	}

	/**
	 * True from startGame's main-thread post until the post made by gameStartListener; startGame
	 * refuses to run while it is true.
	 */
	private boolean gameReady = false;

	public boolean hasGame () {
		return this.game != null;
	}

	public AbstractMiniGame getGame () {
		return this.game;
	}
	
	private AbstractMiniGame game;
}
