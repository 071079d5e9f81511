/*
 * Runs the live wallpaper, one engine per surface, and draws the home location's landscape. On
 * creation an engine starts continuous rendering through a SceneRenderer. When that renderer
 * signals it was created, a chain of hops (the main-thread handler, the host's loaded callback,
 * then the GL queue) runs load on the GL thread, which builds the session, model, controllers,
 * stage and views and starts a composite preload. The preload's finish listener installs the UI
 * atlas and fonts, initialises the stage renderer and shows the landscape. Teardown disposes
 * everything on the GL thread before handing back to the platform, and the disposed flag stops
 * callbacks that arrive after it.
 */
package yo.wallpaper;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import rs.lib.App;
import rs.lib.ScreenInfo;
import rs.lib.app.GlRendererThreadController;
import rs.lib.display.SceneRenderer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.GLWallpaperService;
import rs.lib.sound.SoundManager;
import rs.lib.task.CompositeTask;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;

import yo.host.Host;
import yo.host.UiPreloadTask;
import yo.host.controller.WaitScreenController;
import yo.host.controller.YoStageController;
import yo.lib.YoSession;
import yo.lib.model.location.Location;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.LandscapeLoadTask;
import yo.lib.yogl.stage.landscape.LandscapeLoadTaskFactory;
import yo.wallpaper.model.WallpaperModel;
import yo.wallpaper.settings.WallpaperSettings;
import yo.wallpaper.view2.ClassicViewController;
import yo.wallpaper.view2.PhoneViewController;
import yo.wallpaper.view2.WallpaperScreenHolder;
import yo.wallpaper.view2.WallpaperStageRenderer;

/**
 * The live wallpaper: each engine renders the landscape of the home location on its GL thread.
 * Once the surface exists and the host has loaded, the engine builds its model, stage and views,
 * loads the UI atlas, the stage textures and the landscape, then hands the landscape to its
 * WallpaperController.
 */
public class Wallpaper extends GLWallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new Engine();
	}

	/**
	 * Fields filled by load stay null until that GL-thread step runs, so every main-thread
	 * callback below checks them before use.
	 */
	public class Engine extends GLEngine {
		public GlRendererThreadController threadController;
		private WallpaperScreenHolder viewHolder;
		private WallpaperModel model;
		private WallpaperController controller;
		private WallpaperStageRenderer stageRenderer;
		private SoundManager sound;
		/**
		 * The last x offset reported by the launcher, where 0.5 is the middle of the home screens;
		 * it is used until the first onOffsetsChanged call.
		 */
		private float homeOffset = 0.5f;
		private boolean paused = false;
		/**
		 * Set first thing in dispose; the load hop and the preload listener check it so that
		 * neither builds or shows anything after teardown.
		 */
		private boolean disposed = false;
		private UiPreloadTask uiTask;
		private LandscapeLoadTask landscapeTask;

		private EventListener createdListener = new EventListener() {
			@Override
			public void onEvent(Event e) {
				// The host loads on the main thread; the scene is then built on the GL thread.
				App.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run() {
						Host.getInstance().runWhenLoaded(new Runnable() {
							@Override
							public void run() {
								queueEvent(new Runnable() {
									@Override
									public void run() {
										// The engine can be destroyed while the host is still
										// loading, so this late hop has to check the flag again.
										if (!disposed) load();
									}
								});
							}
						});
					}
				});
			}
		};

		private BaseTask.FinishListener preloadListener = new BaseTask.FinishListener() {
			@Override
			public void onFinish(TaskEvent e) {
				// An error or a cancel leaves the atlas unset and no landscape shown; the wait
				// screen added in load stays up.
				if (disposed || e.getTask().isCancelled() || e.getTask().getError() != null) return;
				// The atlas only exists once uiTask has finished, which is why fonts are
				// initialised here and not in load.
				YoSession.getCurrent().uiAtlas = uiTask.getAtlas();
				viewHolder.getStage().getFontManager().init(uiTask.getAtlas());
				stageRenderer.init();
				// The landscape task may have failed without failing the preload, so this gets
				// whatever landscape that task holds.
				controller.showLandscape(landscapeTask.landscape);
			}
		};

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Paired with setWallpaperInactive in onDestroy.
			Host.getInstance().setWallpaperActive();
			threadController = new GlRendererThreadController(this);
			sound = new SoundManager(Wallpaper.this, "sound");
			viewHolder = new WallpaperScreenHolder();
			viewHolder.glSurface = this;
			viewHolder.stageHolder = new SceneRenderer(threadController, "wallpaper");
			// Removed again in dispose, so a renderer that is created later cannot trigger load on
			// a torn-down engine.
			viewHolder.stageHolder.createdSignal.add(createdListener);
			// Continuous mode redraws every frame without waiting for requests, which the drifting
			// sky and moving scene need.
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			startRendering(viewHolder.stageHolder);
		}

		/**
		 * GL thread: the home location with live weather, the stage, the wait screen and the view
		 * controller, then the preload.
		 */
		private void load() {
			// Binds the session to the GL thread; dispose releases it through getCurrent on that
			// same thread.
			YoSession.create(Thread.currentThread());
			model = new WallpaperModel();
			Location location = model.getLocation();
			location.setId(Location.ID_HOME);
			location.weather.current.setAutoUpdate(true);
			location.weather.forecast.setAutoUpdate(true);
			model.getMomentModel().apply();

			controller = new WallpaperController(this);
			// The child controllers must exist before getSizeSynchronizer is used a few lines
			// below.
			controller.createControllers();
			stageRenderer = new WallpaperStageRenderer(this);
			YoStage stage = stageRenderer.obtainStage();

			SceneRenderer renderer = viewHolder.stageHolder;
			WaitScreenController waitController = new WaitScreenController(renderer);
			waitController.name = "WaitScreenController.Wallpaper";
			controller.getSizeSynchronizer().setWaitScreenController(waitController);
			viewHolder.waitScreen = waitController.getScreen();
			viewHolder.viewController = ScreenInfo.isTablet ? new ClassicViewController(this) : new PhoneViewController(this);
			viewHolder.viewController.yoStage = stage;
			renderer.stage.addChild(viewHolder.viewController);
			// The wait screen is added after the view controller, so it comes later in the stage's
			// child order and covers the scene until the preload ends.
			renderer.stage.addChild(viewHolder.waitScreen);

			String landscapeId = WallpaperSettings.getSelectedLandscapeId();
			// A landscape picked in the wallpaper settings wins; otherwise the host model's
			// landscape for the home location is used.
			if (landscapeId == null) landscapeId = Host.getInstance().getModel().getLandscapeIdForLocation(Location.ID_HOME);
			uiTask = new UiPreloadTask(renderer);
			landscapeTask = LandscapeLoadTaskFactory.build(stage, landscapeId);
			CompositeTask preload = new CompositeTask();
			preload.setName("Wallpaper preload");
			preload.add(uiTask);
			preload.add(stage.getTextureController().requestLoadTask());
			// As on every later landscape change, a landscape that fails to load does not hold up the
			// preload; the stage shows the sky in place of one that is missing or cannot attach.
			preload.add(landscapeTask, true);
			// The callback is set before start so that a preload finishing at once is not missed.
			preload.onFinishCallback = preloadListener;
			preload.start();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Set before the null check, so isPaused is right even before load has built the
			// controller.
			paused = !visible;
			super.onVisibilityChanged(visible);
			if (controller == null) return;
			if (visible) {
				controller.onResume();
			} else {
				controller.onPause();
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			// Stored on the calling thread; the queued runnable reads the field when it runs, so
			// it applies the latest offset even if several events are queued.
			homeOffset = xOffset;
			queueEvent(new Runnable() {
				@Override
				public void run() {
					if (stageRenderer != null) stageRenderer.setLandscapePan(homeOffset);
				}
			});
		}

		/**
		 * The scene is disposed on the GL thread; the render thread is stopped after that.
		 */
		@Override
		public void onDestroy() {
			Host.getInstance().setWallpaperInactive();
			queueEvent(new Runnable() {
				@Override
				public void run() {
					dispose();
					App.getInstance().getHandler().post(new Runnable() {
						@Override
						public void run() {
							// Posted to the main handler only after dispose has run on the GL
							// thread.
							Engine.super.onDestroy();
						}
					});
				}
			});
		}

		private void dispose() {
			disposed = true;
			// Rendering is paused before the scene is disposed, so no frame draws objects that are
			// being freed.
			pauseRendering();
			// Each of these may be null when the engine is destroyed before load ran.
			if (controller != null) controller.dispose();
			if (stageRenderer != null) stageRenderer.dispose();
			viewHolder.stageHolder.createdSignal.remove(createdListener);
			viewHolder.dispose();
			if (model != null) model.dispose();
			YoSession session = YoSession.getCurrent();
			if (session != null) session.release();
			// The sound manager is created in onCreate, so it needs no null check here.
			sound.dispose();
		}

		public WallpaperScreenHolder getViewHolder() {
			return viewHolder;
		}

		public WallpaperModel getModel() {
			return model;
		}

		public WallpaperController getController() {
			return controller;
		}

		/**
		 * Returns the stage renderer under its YoStageController type.
		 */
		public YoStageController getStage() {
			return stageRenderer;
		}

		public SoundManager getSound() {
			return sound;
		}

		public float getHomeOffset() {
			return homeOffset;
		}

		public boolean isPaused() {
			return paused;
		}
	}
}
