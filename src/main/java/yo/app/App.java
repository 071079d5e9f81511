/*
 * Coordinates one app instance's launch and lifetime across the main thread and a GL thread.
 * preload() builds the view, tilt sensor, timers and sound, then a CompositeTask waits for host
 * loading, surface creation, location resolution, the GL-side UI atlas and stage textures, and the
 * landscape load. When that finishes, afterPreload() on the GL thread installs the stage and
 * landscape, and onReady() hands back to the main thread to enable sensors, dispatch readySignal
 * and fade out the wait screen. Later location and landscape changes keep at most one pending
 * select task each. dispose() sets a disposing flag that many queued runnables check before
 * touching released state.
 */
package yo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Map;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.display.SceneRenderer;
import rs.lib.display.Stage;
import rs.lib.display.TextureHandle;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.sound.SoundManager;
import rs.lib.task.CallbackTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.BaseTask;
import rs.lib.task.BaseTask.FinishListener;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.app.ThreadControllerBase;
import rs.lib.app.ThreadManager;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;
import rs.lib.util.LocationUtil;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.ui.button.UiManager;

import yo.activity.IntentParams;
import yo.app.debug.WeatherDebugContext;
import yo.app.location.LocationState;
import yo.app.session.AppSession;
import yo.app.stage.AppStageFactory;
import yo.app.stage.AppSurfaceView;
import yo.app.view.AppViewHost;
import yo.app.view.ScreenController;
import yo.host.Host;
import yo.host.UiPreloadTask;
import yo.host.build.HostConfig;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.Options;
import yo.host.controller.UiFactory;
import yo.host.controller.WaitScreenController;
import yo.host.controller.YoStageController;
import yo.host.task.SelectLocationTask;
import yo.host.task.TiltSensor;
import yo.lib.YoSession;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.location.geo.GeoLocationRequestTask;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.yogl.util.LandscapeUrlUtils;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.YoStageLandscapeSelectTask;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeImportTask;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeLoadTask;
import yo.lib.yogl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.yogl.ui.screen.wait.ProgressWaitPage;
import yo.lib.yogl.ui.screen.wait.WaitScreen;

@SuppressLint("RtlHardcoded")
public abstract class App {
	/**
	 * Static, so it is shared by every App instance. Only onStart, onStop, onResume and onPause
	 * check it before logging.
	 */
	public static boolean debugLog = false;
	/**
	 * When true, the first reloadWeather() call also starts a current-weather reload that
	 * reschedules itself every 5000 ms on the GL thread.
	 */
	public static boolean debugAutoReload = false;
	/**
	 * Both flags start true, so the first onStart() and onResume() do not log the "already
	 * started/resumed" severe message.
	 */
	protected boolean stopped = true;
	protected boolean paused = true;
	/**
	 * Set in preload() and cleared in afterPreload(). While it is true, onStart/onStop skip
	 * startUi/stopUi, and the location and landscape entry points throw IllegalStateException.
	 */
	private boolean preloading = false;
	private AppViewHost view;
	/**
	 * Guards glOnLocationKnown(), which both glSurfaceCreatedListener and onLocationKnown()'s
	 * queued runnable can reach, so it runs at most once.
	 */
	private boolean glLocationKnownCalled = false;
	private ViewGroup container;
	protected Context context;
	/**
	 * Counts nested native UI openings: it is incremented in onNativeUiOpen() and decremented in
	 * onNativeUiClosed(), and it is clamped at 0 if closes outnumber opens.
	 */
	protected int nativeUiCounter = 0;
	/**
	 * Part of preloadTask. It is marked done on the main thread after the surface's created event
	 * and then set to null, so null also means the event was already handled.
	 */
	private BaseTask surfaceCreatedTask;
	/**
	 * Null until the surface's created event. Code reachable before that point checks it for null
	 * before queueing work.
	 */
	public ThreadControllerBase glThreadController;
	private boolean disposing = false;
	private CompositeTask preloadTask;
	/**
	 * Only used to log how many milliseconds passed between construction and onReady().
	 */
	private long launchTimeMs;
	/**
	 * Written by onLocationKnown() and read later by glOnLocationKnown(),
	 * loadLandscapeForLocation() and loadLandscape() to show the location on the progress page.
	 */
	private String locationId;
	private TiltSensor tiltSensor;
	private ScreenController screenController;
	/**
	 * Created exactly once, in glSurfaceCreatedListener, which throws if it already exists. It is
	 * released in dispose() together with screenController.
	 */
	private LocationState model;
	private final String name;
	/**
	 * A one-shot 60000 ms watchdog started in the constructor. If the app is not ready in time it
	 * reports a "Launch stuck" exception. It is stopped by onReady(), onStop(), dispose() and
	 * while the first location permission prompt is shown.
	 */
	private DelayTimer launchStuckTimer;
	/**
	 * Each signal is dispatched with a null payload. pageReadySignal, waitFinishedSignal and
	 * readySignal are dispatched from runnables queued on the main thread.
	 */
	public Signal pageReadySignal = new Signal();
	public Signal surfaceReadySignal = new Signal();
	public Signal waitFinishedSignal = new Signal();
	public Signal readySignal = new Signal();
	public Signal startSignal = new Signal();
	public Signal stopSignal = new Signal();
	public Signal resumeSignal = new Signal();
	public Signal pauseSignal = new Signal();
	public Signal nativeUiOpenedSignal = new Signal();
	public Signal nativeUiClosedSignal = new Signal();
	public Signal idleSignal = new Signal();
	public Signal tickSignal = new Signal();
	private AppSession appSession;
	private WeatherDebugContext weatherDebugContext;
	protected Fragment fragment;
	private ScreenshotController screenshotController;
	private YoStageController stageHolder;
	private LandscapeLoadTask landscapeTask;
	/**
	 * Launch parameters read during preload and onReady(): locationId overrides the stored
	 * selection, dataText names a landscape or content uri, and a non-zero date/time sets the
	 * initial moment.
	 */
	@NonNull
	public IntentParams launchOptions = new IntentParams();
	/**
	 * Added to preloadTask by onLocationKnown() and marked done on the main thread when
	 * loadLandscape()'s task finishes, so the preload cannot finish before the first landscape is
	 * loaded.
	 */
	private CallbackTask landscapeLoadTask;
	/**
	 * Compared with 2 in createSurfaceView() and with 3 in createLocationDetectTask(). Set it
	 * before preload starts for it to affect launch.
	 */
	private int role = 1;
	/**
	 * At most one landscape select and one location select are pending. Starting a new one cancels
	 * the previous one, unless the landscape id is the same, in which case the existing task is
	 * reused.
	 */
	private YoStageLandscapeSelectTask landscapeSelectTask;
	private SelectLocationTask selectLocationTask;
	/**
	 * Both timers are created in startPreload() as one-shot 60000 ms timers. Each restart through
	 * cancel() then start() begins a full minute again.
	 */
	private DelayTimer screenRefreshTimer;
	private DelayTimer homeResetTimer;
	private SoundManager soundManager;
	/**
	 * Non-null while an import started by importLandscape() runs. A second content uri that
	 * arrives meanwhile is ignored.
	 */
	private LandscapeImportTask importTask;
	/**
	 * Collects the GL-side preload: locationKnownTask, the UI preload and the stage texture load.
	 * It is joined to preloadTask in glSurfaceCreatedListener.
	 */
	private CompositeTask glPreloadTask;
	private UiPreloadTask uiPreloadTask;
	private CallbackTask locationKnownTask;
	/**
	 * Keeps preloadTask open until Host has loaded and the surface view has been created.
	 */
	private CallbackTask hostPreloadTask;
	/**
	 * Only created on API 23 and later. It is done when the first-location permission callback
	 * fires, whatever the answer.
	 */
	private CallbackTask locationPermissionTask;
	/**
	 * True between onFirstLocationMissing() and onFirstLocationKnown(). While it is set, onStart()
	 * does not restart launchStuckTimer, so time spent on location detection is not reported as a
	 * stuck launch.
	 */
	private boolean waitingFirstLocation = false;
	private YoSession yoLibrary;
	public TextureAtlasLoadTask tutorialAtlasTask;
	public Signal resetSignal = new Signal();
	/**
	 * Holds the debug auto-reload runnable, so reloadWeather() starts it only once.
	 */
	private Runnable weatherReloadTask;
	/**
	 * Called when the whole preload composite finishes. It returns on cancellation or disposal.
	 * Otherwise it queues afterPreload() on the GL thread and checks disposing again there,
	 * because dispose() can run on the main thread in between.
	 */
	private FinishListener preloadFinishListener = new FinishListener() {
		@Override
		public void onFinish(TaskEvent e) {
			Logger.log("App.onPreloadFinish()");
			if (e.getTask().isCancelled()) {
				Logger.log("App.onPreloadFinish(), cancelled");
				return;
			}
			if (disposing) return;
			glThreadController.queueEvent(new Runnable() {
				public void run() {
					if (disposing) {
						Logger.log("App.onPreloadFinish(), gl, skipped, myIsDisposing");
						return;
					}
					afterPreload();
				}
			});
		}
	};
	private EventListener glSurfaceCreatedListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Logger.log("App.onGLSurfaceCreated()");
			// The listener removes itself first, so a later created event cannot start a second GL
			// preload.
			view.surfaceView.createdEvent.removeListener(glSurfaceCreatedListener);
			glPreloadTask = new CompositeTask();
			glPreloadTask.setName("App.myGlPreloadTask");
			locationKnownTask = new CallbackTask();
			locationKnownTask.setName("App.myLocationKnownTask");
			// locationKnownTask is started here but only marked done in glOnLocationKnown(). This
			// keeps glPreloadTask, and so the whole preload, open until the location is known on
			// the GL thread.
			glPreloadTask.add(locationKnownTask);
			locationKnownTask.start();
			// glPreloadTask joins the main preload through a ThreadSwitchTask, so
			// preloadFinishListener also waits for the GL-side work.
			preloadTask.add(new ThreadSwitchTask(glPreloadTask, "App.onGLSurfaceCreated(), threadSwitch for myGlPreloadTask"));
			if (surfaceCreatedTask == null) {
				Logger.logSevere("App.onGLSurfaceCreated() called for the second time");
				return;
			}
			// From here on, other methods may queue work to this controller. Calls made before
			// this point were skipped or deferred.
			glThreadController = view.surfaceView.getThreadController();
			if (model != null) throw new RuntimeException("myModel is already created");
			model = new LocationState(name);
			// The model takes its debug season and weather from Host before auto-update is
			// switched on.
			model.getMomentModel().day.setDebugSeasonId(Host.getInstance().version);
			model.getMomentModel().weatherController.setDebugWeather(Host.getInstance().momentWeather);
			model.setAutoUpdate(true);
			screenController = new ScreenController(App.this);
			// The YoSession is bound to the thread running this listener, which is the thread
			// whose controller was just taken.
			yoLibrary = YoSession.create(Thread.currentThread());
			UiManager uiManager = view.getStage().getUiManager();
			// The size bucket is computed from the context and stored statically before the UI
			// quality is set from it.
			ScreenInfo.screenSizeBucket = ScreenInfo.computeScreenSizeBucket(context);
			uiManager.setQuality(ScreenInfo.screenSizeBucket);
			// The wait screen is added and shown at once, so it covers the stage for the rest of
			// the preload. onUiPreloadFinish() later gives it fonts and a progress page.
			WaitScreenController waitController = new WaitScreenController(getView().getRenderer());
			waitController.name = "WaitScreenController.App";
			appSession.setWaitScreenController(waitController);
			WaitScreen waitScreen = waitController.getScreen();
			Stage stage = getView().getStage();
			stage.name = "App stage";
			stage.addChild(waitScreen);
			waitScreen.setVisible(true);
			view.waitScreen = waitScreen;
			waitController.start();
			stage.setBackgroundColor(0x117eb1);
			// The location may already be known before the surface existed. In that case
			// onLocationKnown() found no GL thread to queue on, so the GL half is run here
			// instead.
			if (locationId != null) {
				glOnLocationKnown();
			}
			// This must come after glPreloadTask is created above, because initUiPreload() adds
			// the UI preload task to it.
			initUiPreload();
			// Completing surfaceCreatedTask happens on the main thread. The null check repeats
			// there in case two created events were queued before either ran.
			rs.lib.App.getInstance().mainThreadController.queueEvent(new Runnable() {
				public void run() {
					Logger.log("onGLSurfaceCreated(), main thread");
					if (surfaceCreatedTask == null) {
						Logger.logSevere("App.onGLSurfaceCreated() called for the second time");
						return;
					}
					if (disposing) return;
					surfaceCreatedTask.done();
					surfaceCreatedTask = null;
				}
			});
		}
	};
	private EventListener inputLocationLoadListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// A download for the launch-supplied location finished. On success its id is selected
			// and loading proceeds with it.
			TaskEvent e = (TaskEvent) event;
			final LocationInfoDownloadTask task = (LocationInfoDownloadTask) e.getTask();
			final LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
			task.onFinishSignal.removeListener(this);
			if (disposing) return;
			if (!task.isCancelled() && task.getError() == null) {
				// This local shadows the field. The field is only set by onLocationKnown() below.
				String locationId = task.getInfo().getId();
				locationManager.selectLocation(locationId);
				onLocationKnown(locationId);
				return;
			}
			// fall back to the currently selected location
			String selectedId = locationManager.getSelectedId();
			if (selectedId == null) {
				// Neither the download nor the stored selection gives a location, so launch cannot
				// continue.
				throw new RuntimeException("onInputLocationInfoLoad.onFinish(), selectedId is null, error=" + task.getError() + ", cancelled=" + task.isCancelled());
			}
			onLocationKnown(selectedId);
		}
	};
	/**
	 * Finishes the geo auto-detect request. Success also turns geo location on. Either way the
	 * task's locationInfo, possibly null, goes to onFirstLocationKnown().
	 */
	EventListener geoLocationAutoDetectListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TaskEvent e = (TaskEvent) event;
			GeoLocationRequestTask task = (GeoLocationRequestTask) e.getTask();
			Logger.log("onGeoLocationAutoDetectFinish()");
			if (task.isSuccess()) {
				Host.getInstance().getModel().getLocationManager().setGeoLocationEnabled(true);
			}
			onFirstLocationKnown(task.locationInfo);
		}
	};
	/**
	 * Finishes the IP-based first-location detection and passes the downloaded info to
	 * onFirstLocationKnown().
	 */
	EventListener locationDownloadListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TaskEvent e = (TaskEvent) event;
			LocationInfoDownloadTask t = ((LocationInfoDownloadTask) e.getTask());
			onFirstLocationKnown(t.getInfo());
		}
	};
	/**
	 * Ignores the UI preload if the app is disposing, the surface never produced a GL controller,
	 * or the task was cancelled or failed.
	 */
	private FinishListener uiPreloadFinishListener = new BaseTask.FinishListener() {
		@Override
		public void onFinish(TaskEvent e) {
			if (isDisposing() || glThreadController == null ||e.getTask().isCancelled() || e.getTask().getError() != null) return;
			onUiPreloadFinish();
		}
	};
	/**
	 * Registered in onReady(). It reacts only to home or info changes, and only when no location
	 * select is pending, because the pending task's finish listener already applies the selection.
	 */
	private EventListener locationDeltaListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (disposing) return;
			LocationDelta d = (LocationDelta) ((ObjectEvent) event).payload;
			if (d.home || d.info) {
				if (selectLocationTask == null) {
					resolveCurrentLocation(false);
				}
			}
		}
	};
	/**
	 * Options changes may toggle parallax, so the sensor activity is re-read from settings.
	 */
	private EventListener regionsUpdateListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateTiltSensor();
		}
	};
	/**
	 * Clears selectLocationTask only if it still refers to this task, so a cancelled older task
	 * finishing late cannot clear a newer one. On success it stores the selection, marking home as
	 * geo, applies it and flushes the GL deferrer.
	 */
	private FinishListener homeSelectFinishListener = new BaseTask.FinishListener() {
		@Override
		@UiThread
		public void onFinish(TaskEvent e) {
			SelectLocationTask task = (SelectLocationTask) e.getTask();
			if (task == selectLocationTask) {
				selectLocationTask = null;
			}
			if (task.isCancelled() || task.getError() != null) return;
			String locationId = task.getLocationId();
			Host host = Host.getInstance();
			LocationManager locationManager = host.getModel().getLocationManager();
			boolean isHome = Location.ID_HOME.equals(locationId);
			locationManager.selectLocation(locationId, isHome);
			locationManager.apply();
			glThreadController.getDeferrer().flush();

		}
	};

	private EventListener shakeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Logger.log("onShake()");
			glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					if (isDisposing()) return;
				}
			});
		}
	};

	/**
	 * Fires once, 60000 ms after startScreenRefreshTimer(), and refreshes the screen controller on
	 * the GL thread. It does nothing before the surface exists.
	 */
	private EventListener screenRefreshListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (glThreadController == null) return;
			glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					screenController.refresh();
				}
			});
		}
	};

	/**
	 * Fires once, 60000 ms after startHomeResetTimer(). It dispatches resetSignal and then
	 * switches to the home location on the GL thread.
	 */
	private EventListener resetToHomeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Logger.log("onResetToHomeTick");
			resetSignal.dispatch(null);
			if (glThreadController == null) return;
			glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					selectLocationAtomic(Location.ID_HOME, false);
				}
			});
		}
	};

	/**
	 * Runs when the wait screen fade-out, started at the end of onReady(), finishes.
	 */
	private WaitScreen.FinishCallback waitFinishCallback = new WaitScreen.FinishCallback() {
		@Override
		public void onFinish (boolean isCancelled) {
			onWaitFinished();
		}
	};

	/**
	 * Premium state changes can change how many weather days are allowed, so the limit is
	 * reapplied and the screen redrawn.
	 */
	private EventListener refreshWeatherListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (disposing) return;
			onLimitedDaysChanged();
		}
	};

	private EventListener invalidateListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (disposing) return;
			glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					getView().screen.invalidate();
				}
			});
		}
	};

	public App(Context context, String name) {
		this.name = name;
		// A one-shot timer: with 60000 ms and one repeat it ticks once, a minute after
		// construction, unless it is stopped or restarted first.
		launchStuckTimer = new DelayTimer(60000, 1);
		launchStuckTimer.onTick.addListener(new EventListener() {
			@Override
			public void onEvent(Event e) {
				// The listener removes itself, so each App reports at most one stuck launch.
				launchStuckTimer.onTick.removeListener(this);
				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				// Two specific manufacturer and model values are excluded from the report.
				boolean shouldSkipWarning = "TrendMicro".equals(manufacturer) || "vivo X9".equals(model);
				if (!shouldSkipWarning) {
					// Reports only when debug logging is off. The launch count and the state of
					// glPreloadTask are attached to show which part was pending, or null if the
					// surface was never created.
					if (!Logger.debugEnabled) {
						Crashlytics.setInt("launch count", (int) GeneralSettings.getLaunchCount());
						String message = null;
						if (glPreloadTask != null) {
							message = glPreloadTask.toString();
						}
						Crashlytics.setString("myGlPreloadTask", message);
						Crashlytics.logException(new IllegalStateException("Launch stuck"));
					}
				}
			}
		});
		launchStuckTimer.start();
		this.context = context;
		launchTimeMs = System.currentTimeMillis();
	}

	public void dispose() {
		Logger.log("App.dispose(), this=" + this);
		// Set first, so runnables already queued on either thread see it and return before
		// touching objects released below.
		disposing = true;
		if (launchStuckTimer != null) {
			launchStuckTimer.stop();
			launchStuckTimer = null;
		}
		// view is created in startPreload(). If it is still null, none of the timers, sensors or
		// tasks below exist yet.
		if (view == null) {
			return;
		}
		if (glThreadController != null) glThreadController.setDisposed(true);
		// Cancelling makes preloadFinishListener return early instead of queueing afterPreload().
		if (preloadTask != null) {
			preloadTask.cancel();
			preloadTask = null;
		}
		screenRefreshTimer.onTick.removeListener(screenRefreshListener);
		screenRefreshTimer.stop();
		screenRefreshTimer = null;
		homeResetTimer.onTick.removeListener(resetToHomeListener);
		homeResetTimer.stop();
		homeResetTimer = null;

		if (selectLocationTask != null) {
			selectLocationTask.cancel();
			selectLocationTask = null;
		}
		if (landscapeTask != null) {
			landscapeTask.cancel();
			landscapeTask = null;
		}
		if (landscapeSelectTask != null) {
			landscapeSelectTask.cancel();
			landscapeSelectTask = null;
		}

		tiltSensor.shakeSignal.removeListener(shakeListener);
		tiltSensor.setEnabled(false);
		tiltSensor = null;
		Host.getInstance().getModel().getPremiumState().onChange.removeListener(refreshWeatherListener);
		Options options = Options.getLoaded();
		// regionsUpdateListener is only added in onReady(), so it may not be registered if
		// dispose() comes during preload.
		if (options.onChange.hasListener(regionsUpdateListener)) {
			options.onChange.removeListener(regionsUpdateListener);
		}
		
		appSession.dispose();
		if (soundManager != null) {
			soundManager.dispose();
			soundManager = null;
		}
		if (view.getStage() != null) {
			UiManager uiLayer = view.getStage().getUiManager();
			if (uiLayer.rootContainer != null) {
				uiLayer.rootContainer.dispose();
				uiLayer.rootContainer = null;
			}
		}
		if (tutorialAtlasTask != null) {
			TextureAtlas atlas = tutorialAtlasTask.getAtlas();
			if (atlas != null) atlas.dispose();
			tutorialAtlasTask = null;
		}
		if (yoLibrary != null) {
			yoLibrary.release();
			yoLibrary = null;
		}
		if (stageHolder != null) {
			stageHolder.dispose();
			stageHolder = null;
		}
		view.waitScreen = null;
		view.dispose();
		view = null;
		// model and screenController are created together in glSurfaceCreatedListener, so they are
		// only released if the surface was created.
		if (model != null) {
			model.getLocation().onChange.removeListener(locationDeltaListener);
			screenController.dispose();
			screenController = null;
			model.dispose();
			model = null;
		}
		appSession = null;
		// The GL controller is released last, after everything that might still queue work to it.
		if (glThreadController != null) {
			glThreadController.dispose();
			glThreadController = null;
		}
	}

	public void onCreate () {
		Logger.log("App.onCreate()");
	}

	@MainThread
	public void preload (final ViewGroup container) {

		preloading = true;
		// startPreload() runs three rounds of the main queue later: each runnable queues the next,
		// so events queued meanwhile, and those they queue in turn, run first.
		rs.lib.App.getInstance().mainThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				rs.lib.App.getInstance().mainThreadController.queueEvent(new Runnable() {
					@Override
					public void run() {
						rs.lib.App.getInstance().mainThreadController.queueEvent(new Runnable() {
							@Override
							public void run() {
								startPreload(container);
							}
						});
					}
				});
			}
		});
	}

	private void startPreload(final ViewGroup container) {
		Logger.log("App.preload(), role=" + role);
		// The order matters. The view, session, sensor, timers and sound manager exist before
		// onPreload() runs and before any preload task can finish.
		view = new AppViewHost(this);
		appSession = new AppSession(this);
		tiltSensor = new TiltSensor();
		screenRefreshTimer = new DelayTimer(60000, 1);
		screenRefreshTimer.onTick.addListener(screenRefreshListener);
		homeResetTimer = new DelayTimer(60000, 1);
		homeResetTimer.onTick.addListener(resetToHomeListener);

		soundManager = new SoundManager(context, "sound");

		onPreload();

		this.container = container;
		preloadTask = new CompositeTask();
		preloadTask.setName("MainActivity.preload task");
		// Started before it is added, and completed only from Host's loaded callback after the
		// surface view exists. This holds the whole composite open until then.
		hostPreloadTask = new CallbackTask();
		hostPreloadTask.start();
		preloadTask.add(hostPreloadTask);
		Host.getInstance().runWhenLoaded(new Runnable() {
			@Override
			public void run() {
				createSurfaceView();
				hostPreloadTask.done();
			}
		});
		// The finish callback is set before start(), so a composite that finishes at once still
		// reaches afterPreload().
		preloadTask.onFinishCallback = preloadFinishListener;
		preloadTask.start();
	}

	private void createSurfaceView () {
		// Host may finish loading after dispose(). In that case no surface is created and
		// hostPreloadTask is never completed.
		if (disposing) return;

		surfaceReadySignal.dispatch(null);

		final AppSurfaceView surfaceView = new AppSurfaceView(this);
		view.surfaceView = surfaceView;
		// -1 by -1 fills the container (MATCH_PARENT). The debug forced width or height overrides
		// either dimension when it is not -1.
		RelativeLayout.LayoutParams viewLayout = new RelativeLayout.LayoutParams(-1, -1);
		if (Logger.forcedWidth != -1) {
			viewLayout.width = Logger.forcedWidth;
		}
		if (Logger.forcedHeight != -1) {
			viewLayout.height = Logger.forcedHeight;
		}
		container.addView(surfaceView, viewLayout);

		// Completed on the main thread by glSurfaceCreatedListener. Until then the preload waits
		// for the GL surface.
		surfaceCreatedTask = new CallbackTask();
		surfaceCreatedTask.setName("Surface Created");
		surfaceCreatedTask.start();
		surfaceView.createdEvent.addListener(glSurfaceCreatedListener);
		if (Logger.debugEnabled) {
			surfaceView.renderer.setSoundManager(soundManager);
			surfaceView.setDebugFlags(3);
		}

		if (surfaceCreatedTask != null){
			preloadTask.add(surfaceCreatedTask);
		}
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();

		String selectedId = locationManager.getSelectedId();
		// With role 2 and an existing selection, the selection is switched to home, treated as a
		// geo location, before the launch-option and first-launch checks.
		if (selectedId != null && CoreUtil.equalsNullSafe(role, 2)){
			locationManager.selectLocation(Location.ID_HOME, true);
		}

		// A location passed at launch wins over the stored selection. If its info is cached, it is
		// selected and loading proceeds at once. Otherwise the info is downloaded as part of the
		// preload, and inputLocationLoadListener selects it, or keeps the previous selection.
		if (launchOptions.locationId != null){
			// The cache lookup uses the resolved id, but the selection keeps the id as given. For
			// home, the id is also selected as a geo location.
			String id = locationManager.resolveId(launchOptions.locationId);
			boolean isGeo = Location.ID_HOME.equals(launchOptions.locationId);
			LocationInfo info = LocationInfoCollection.geti().get(id);
			if (info != null){
				locationManager.selectLocation(launchOptions.locationId, isGeo);
				locationManager.apply();
				onLocationKnown(launchOptions.locationId);
				return;
			}
			ServerLocationInfoRequest request = new ServerLocationInfoRequest(id);
			LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, locationManager);
			task.onFinishSignal.addListener(inputLocationLoadListener);
			preloadTask.add(task, true);
			return;
		}

		selectedId = locationManager.getSelectedId();
		// First launch means nothing is selected, or home is selected while no fixed home id
		// exists yet. For example, a null selectedId, or "home" with getFixedHomeId() null, both
		// go to detection.
		boolean isFirstLaunch = selectedId == null || Location.ID_HOME.equals(selectedId) && locationManager.getFixedHomeId() == null;
		if (isFirstLaunch){
			onFirstLocationMissing();
			return;
		}
		long now = TimeUtils.getNowGmt();
		// re-detect home location when the app was destroyed more than 2 minutes ago
		long destroyTimestamp = GeneralSettings.getAppDestroyTimestamp();
		// Example: destroyed 150000 ms ago, which is more than 120000, so home is selected again.
		// A destroy timestamp of 0 skips the check.
		if (destroyTimestamp != 0 && now - destroyTimestamp > 2 * 60 * 1000) {
			selectedId = Location.ID_HOME;
			locationManager.selectLocation(selectedId, true);
			locationManager.apply();
		}
		onLocationKnown(selectedId);
	}

	private void onFirstLocationMissing() {
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		Logger.log("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + locationManager.getIpLocationInfo());
		// Starts IP detection unless a result exists or a detection is already pending, so
		// createIpLocationDetectTask() can use either.
		if (locationManager.getIpLocationInfo() == null && !locationManager.isIpLocationDetectTaskPending()) {
			locationManager.startIpLocationDetectTask();
		}
		waitingFirstLocation = true;
		BaseTask t = createLocationDetectTask();
		// With no detection task possible, launch proceeds at once with null info, and
		// onFirstLocationKnown() still picks home.
		if (t == null) {
			onFirstLocationKnown(null);
		}
		else {
			preloadTask.add(t, true);
		}
	}

	/**
	 * Runs on the GL thread after all preload parts are finished. It installs the stage and
	 * landscape, then calls onReady(). The sky atlas check runs even when disposing, unless
	 * dispose() on the main thread has already released the stage.
	 */
	private void afterPreload () {
		// Reached through the GL-thread runnable queued by preloadFinishListener.
		Logger.log("App.afterPreload(), this=" + this + ", myIsStopped=" + stopped + ", myPreloadTask.isCancelled()=" + (preloadTask == null || preloadTask.isCancelled()));

		YoStage stage = stageHolder != null ? stageHolder.getStage() : null;
		if (stage != null && stage.getTextureController().skyAtlasTask.getAtlas() == null) {
			throw new RuntimeException("skyAtlas is null");
		}

		if (disposing) {
			Logger.log("App.afterPreload, skipped, myIsDisposing");
			if (launchStuckTimer != null) launchStuckTimer.stop();
			return;
		}

		preloading = false;
		// The cancelled state is read before the task is disposed and nulled. The finish callback
		// is cleared so it cannot run again.
		boolean isPreloadCancelled = preloadTask.isCancelled();
		preloadTask.onFinishCallback = null;
		preloadTask.dispose();
		preloadTask = null;

		if (isPreloadCancelled) {
			Logger.log("App.afterPreload(), isPreloadCancelled");
			return;
		}

		// onStop() skipped stopUi() while preloading, so a stop that happened during preload is
		// applied here.
		if (stopped) stopUi();

		view.createStageView();
		view.screen.yoStage = stageHolder.getStage();
		TextureHandle t = stageHolder.getStage().getTextureController().overcastTextureTask;
		if (t.getTexture() == null) {
			throw new RuntimeException("Overcast texture missing, error=" + t.getError());
		}
		if (YoSession.getCurrent().uiAtlas == null) throw new RuntimeException("YoLibrary.uiAtlas is null");
		Host host = Host.getInstance();
		HostConfig hostModel = host.getModel();
		// The weather day limit is set before the premium listener is added, so a later premium
		// change only re-applies it.
		updateWeatherDays();
		hostModel.getPremiumState().onChange.addListener(refreshWeatherListener);
		stageHolder.init();

		// The landscape load must have finished, because landscapeLoadTask, which it completes,
		// was part of the preload.
		if (landscapeTask.isRunning()) throw new IllegalStateException("landscapeTask is still running");
		if (landscapeTask.landscape == null) throw new RuntimeException("landscape missing, landscapeId=" + landscapeTask.landscapeId);

		Landscape landscape = landscapeTask.landscape;
		if (landscape.info == null) {
			throw new IllegalStateException("landscape.info is null, landscape=" + landscape + ", landscape.isDisposed()=" + landscape.isDisposed() + ", landscape.isInitialised()=" + landscape.isInitialised());
		}
		// Disposed and nulled so that later selectLocationAtomic() and startLandscapeSelect() do
		// not find it left over and cancel it.
		landscapeTask.dispose();
		landscapeTask = null;
		appSession.showLandscape(landscape);

		onReady();
	}

	private void onReady() {
		Logger.log("AppController.ready(), ms=" + (System.currentTimeMillis() - launchTimeMs));
		// loadInBackground() is a subclass hook, called first on the thread that runs
		// afterPreload().
		loadInBackground();
		if (launchStuckTimer != null) {
			launchStuckTimer.stop();
			launchStuckTimer = null;
		}

		Moment moment = model.getMomentModel().moment;
		long date = launchOptions.date;
		long time = launchOptions.time;
		// A zero date or time means the launch gave none, so the moment keeps its current value.
		// dispatchChange() runs in either case.
		if (date != 0) {
			moment.setLocalDay(date);
		}
		if (time != 0) {
			moment.setLocalTime(time);
		}
		moment.dispatchChange();

		// listen for location change only after launch
		getModel().getLocation().onChange.addListener(locationDeltaListener);
		// Runs right after the listener is added, so a selection changed during launch is applied
		// now.
		resolveCurrentLocation(false);

		ThreadManager.current().getDeferrer().flush();
		rs.lib.App.getInstance().mainThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				boolean enableDebugLogging = Logger.debugEnabled;
				if (disposing) {
					return;
				}

				tiltSensor.setEnabled(true);
				tiltSensor.shakeSignal.addListener(shakeListener);
				tiltSensor.setSensorActive(GeneralSettings.isParallaxEnabled());

				readySignal.dispatch(null);
				Host host = Host.getInstance();
				HostConfig hostModel = host.getModel();
				// The banner starts only for limited premium state, outside GL or input tracing,
				// preview mode and TV.
				if (hostModel.getPremiumState().isLimited() && !Logger.traceGl && !Logger.traceInput && !HostConfig.isPreviewMode && !ScreenInfo.isTv) {
					appSession.startBannerController();
				}

				// Installs with a version code below each threshold get a one-time digest discard.
				// Each is guarded by its own settings flag, so it runs once per install.
				int installMajor = GeneralSettings.getInstallVersionCode();
				if (installMajor < 461 && !GeneralSettings.isPhotoLandscapesUpgraded()) {
					GeneralSettings.markPhotoLandscapesUpgraded();
					discardDigests();
				}

				if (installMajor < 535 && !GeneralSettings.isRegionsUpgraded()) {
					Logger.log("Upgrading regions");
					GeneralSettings.markRegionsUpgraded();
					discardDigests();
				}

				updateTiltSensor();
				Options options = Options.getLoaded();
				options.onChange.addListener(regionsUpdateListener);

				AppViewHost appView = getView();
				SceneRenderer ui = appView.getRenderer();
				// Nesting two deferred renderer tasks delays the wait screen fade-out by two
				// rendered frames. Disposal is checked at run time.
				ui.deferredTasks.add(new Runnable() {
					@Override
					public void run() {
						getView().getRenderer().deferredTasks.add(new Runnable() {
							@Override
							public void run() {
								if (disposing) return;

								WaitScreen waitScreen = getView().waitScreen;
								if (disposing) return;

								waitScreen.fadeOut(waitFinishCallback);
							}
						});
					}
				});
			}
		});
	}

	private void initUiPreload() {
		AppViewHost viewHost = getView();
		SceneRenderer ui = viewHost.getRenderer();
		// The wait screen controller built on this renderer must exist. initUiPreload() is only
		// called after it is set up in glSurfaceCreatedListener.
		if (ui == null) throw new RuntimeException("PixiRenderer is null");

		uiPreloadTask = new UiPreloadTask(ui);
		uiPreloadTask.setName("App.myUiPreloadTask");
		// Only an unfinished UI preload is added to glPreloadTask and given the finish listener. A
		// task already finished at construction never triggers onUiPreloadFinish().
		if (!uiPreloadTask.isFinished()) {
			UiPreloadTask t = uiPreloadTask;
			t.onFinishCallback = uiPreloadFinishListener;
			glPreloadTask.add(t);
		}
		// The tutorial atlas loads when any tutorial or HUD swipe step is incomplete, or when
		// tracing or debugging is on, but never on TV.
		boolean showTutorialView = !ScreenInfo.isTv &&
				(!GeneralSettings.isTutorialComplete() ||
				!GeneralSettings.isTutorialInspectorComplete() ||
				!GeneralSettings.isHudSwipedUp() ||
				!GeneralSettings.isHudSwipedDown() ||
				Logger.traceGl || Logger.traceInput || Logger.debugEnabled);
		if (showTutorialView) {
			TextureAtlasLoadTask task = new TextureAtlasLoadTask(ui, "tutorial");
			task.filterMode = 1;
			tutorialAtlasTask = task;
			// The atlas is loaded as part of uiPreloadTask, so it is ready when
			// onUiPreloadFinish() runs. dispose() releases it through tutorialAtlasTask.
			uiPreloadTask.add(tutorialAtlasTask);
		}
	}

	private BaseTask createLocationDetectTask () {
		Bundle bundle = new Bundle();
		Host.getInstance().analytics.logEvent("create_location_autodetect_task", bundle);
		GeoLocationMonitor locationMonitor = Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int gmsAvailability = api.isGooglePlayServicesAvailable(getContext());

		// Geo detection needs Play services to report success or a needed update, location
		// services enabled, and a geo monitor.
		boolean isLocationRequestAvailable = (gmsAvailability == ConnectionResult.SUCCESS || gmsAvailability == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) &&
				LocationUtil.isLocationEnabled(getContext()) && locationMonitor != null;
		if (isLocationRequestAvailable) {
			bundle = new Bundle();
			Host.getInstance().analytics.logEvent("location_detection_available", bundle);
			return createGeoLocationTask();
		}
		// Without geo detection only role 3 falls back to IP detection. Other roles get null,
		// which makes onFirstLocationMissing() continue at once.
		if (role == 3) return createIpLocationDetectTask();
		bundle = new Bundle();
		Host.getInstance().analytics.logEvent("location_detection_unavailable", bundle);
		return null;
	}

	private BaseTask createGeoLocationTask () {

		CompositeTask compositeTask = new CompositeTask();
		compositeTask.setName("GeoLocation auto-detect composite");
		// On API 23 and later, a permission CallbackTask is placed ahead of the geo request in the
		// composite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			locationPermissionTask = new CallbackTask();
			locationPermissionTask.setName("App.myFirstLocationPermissionTask");
			compositeTask.add(locationPermissionTask);
		}

		GeoLocationMonitor locationMonitor = Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
		if (locationMonitor == null) throw new RuntimeException("locationMonitor is null");

		GeoLocationRequestTask t = new GeoLocationRequestTask(locationMonitor);
		t.onFinishSignal.addListener(geoLocationAutoDetectListener);
		// The geo request is given a 10000 ms timeout.
		t.timeoutMs = 10000;
		compositeTask.add(t, false, "successive");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			locationPermissionTask.start();
			// The watchdog stops while the permission prompt waits for the user.
			// onFirstLocationKnown() restarts it if the app is started.
			launchStuckTimer.stop();
			requestFirstLocationPermission(new PermissionCallback() {
				@Override
				public void onResult(boolean isAuthorized) {
					// The permission task is done whatever the answer, so the geo request runs
					// either way and can fail on its own.
					locationPermissionTask.done();
				}
			});
		}

		return compositeTask;
	}

	/**
	 * If the IP location is already known, the first location is applied immediately. An empty
	 * BaseTask is returned so the caller still gets a non-null task. Returns null only when
	 * no IP detection task exists.
	 */
	private BaseTask createIpLocationDetectTask () {
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		IpLocationInfo ipLocationInfo = locationManager.getIpLocationInfo();
		if (ipLocationInfo != null) {
			// The known IP location's id is looked up in the info collection. The result may be
			// null if it is not cached, and it is passed on as is.
			onFirstLocationKnown(LocationInfoCollection.geti().get(ipLocationInfo.getLocationId()));
			BaseTask result = new BaseTask();
			result.setName("App.createIpLocationDetectTask()");
			return result;
		}
		LocationInfoDownloadTask task = locationManager.getIpLocationDetectTask();
		if (task == null) return null;
		task.onFinishSignal.addListener(locationDownloadListener);
		return task;
	}

	@UiThread
	private void onFirstLocationKnown(LocationInfo info) {
		if (disposing) return;
		waitingFirstLocation = false;
		// Restarts the watchdog for a full minute if it was stopped for the permission prompt and
		// the app is currently started.
		if (!launchStuckTimer.isRunning() && !stopped) {
			launchStuckTimer.cancel();
			launchStuckTimer.start();
		}
		Host host = Host.getInstance();
		HostConfig hostModel = host.getModel();
		LocationManager locationManager = hostModel.getLocationManager();
		Logger.log("onFirstLocationKnown(), " + (info == null ? "info=null" : "location: " + info.formatTitleWithSubtitle() + ", id=" + info.getId()));

		// info may be null here. The location manager records it before the analytics events read
		// getFixedHomeId() to report whether detection found a home.
		locationManager.addFirstAutoDetectedLocation(info);
		locationManager.apply();

		Bundle bundle = new Bundle();
		Host.getInstance().analytics.logEvent("on_first_location_known", bundle);
		
		bundle = new Bundle();
		Host.getInstance().analytics.logEvent(locationManager.getFixedHomeId() != null ? "geo_location_found" : "geo_location_not_found", bundle);

		Tracker tracker = Host.getInstance().getTracker();
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("firstLaunch")
				.setAction("autoDetection")
				.setLabel(locationManager.getFixedHomeId() != null ? "yes" : "no")
				.build());
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();

		// Reports geo availability as Play services success plus location enabled, and on API 23
		// and later, also the fine-location permission granted.
		boolean isAvailable = api.isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS && LocationUtil.isLocationEnabled(getContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isAvailable = isAvailable && (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
		}
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("firstLaunch")
				.setAction("geoLocation")
				.setLabel(isAvailable ? "yes" : "no")
				.build());
		// Launch always continues with the home id once the first location is handled, whether
		// detection succeeded or not.
		onLocationKnown(Location.ID_HOME);
	}

	@MainThread
	private void onLocationKnown(String locationId) {
		Logger.log("onLocationKnown(), locationId=" + locationId);
		this.locationId = locationId;

		// A new CallbackTask keeps the preload open until loadLandscape() finishes for this
		// location.
		landscapeLoadTask = new CallbackTask();
		landscapeLoadTask.setName("Load Landscape");
		// A null preloadTask throws here only in test mode. Otherwise the add below fails.
		if (preloadTask == null && Logger.testMode) {
			throw new RuntimeException("myPreloadTask is null, myIsDisposing=" + disposing);
		}
		preloadTask.add(landscapeLoadTask);
		landscapeLoadTask.start();
		// Without a GL controller the surface is not created yet. glSurfaceCreatedListener sees
		// locationId and calls glOnLocationKnown() itself.
		if (glThreadController != null) {
			glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					if (disposing) return;
					glOnLocationKnown();
				}
			});
		}
	}

	private void glOnLocationKnown() {
		Logger.log("App.glOnLocationKnown()");
		// Reports a failure and returns if called twice, for example once from each of the two
		// paths that reach it.
		if (glLocationKnownCalled) {
			Logger.failWith("glOnLocationKnown() is already called");
			return;
		}
		glLocationKnownCalled = true;
		LocationState model = getModel();
		Location location = model.getLocation();
		// Setting the id on the model's location must produce info. Without it, the stage and
		// landscape cannot be chosen.
		location.setId(locationId);

		if (location.getInfo() == null) {
			throw new RuntimeException("LocationInfo is null, locationId=" + location.getId() + ", resolvedLocationId=" + location.getResolvedId());
		}
		stageHolder = new AppStageFactory(this);
		stageHolder.obtainStage();
		// The stage texture load is added to glPreloadTask before locationKnownTask is marked
		// done, so the composite still has pending work and cannot finish early.
		CompositeTask task = stageHolder.getStage().getTextureController().requestLoadTask();
		glPreloadTask.add(task);
		
		loadLandscapeForLocation();
		locationKnownTask.done();
	}

	/**
	 * Installs the preloaded UI atlas as the session's uiAtlas, builds the UI root and gives the wait
	 * screen its fonts and progress page. pageReadySignal goes out on the main thread after the
	 * next frame.
	 */
	private void onUiPreloadFinish() {
		// The wait screen is read before the early return. The atlas is taken from the task before
		// t.release(), and the fonts are initialised from it.
		AppViewHost viewHost = getView();
		WaitScreen waitScreen = viewHost.waitScreen;
		if (uiPreloadTask.isCancelled()) return;
		UiPreloadTask t = this.uiPreloadTask;
		YoSession.getCurrent().uiAtlas = t.getAtlas();
		getView().surfaceView.requestRender();

		TextureAtlas ui = t.getAtlas();
		getView().getStage().getFontManager().init(ui);

		boolean isEnabled = Logger.debugEnabled;
		t.release();
		this.uiPreloadTask = null;

		UiManager uiManager = view.getStage().getUiManager();
		UiFactory uiFactory = new UiFactory(uiManager);
		uiManager.rootContainer = uiFactory;
		waitScreen.mediumFontStyle = uiFactory.getMediumFontStyle();
		waitScreen.smallFontStyle = uiFactory.getSmallFontStyle();
		waitScreen.temperatureFontStyle = uiFactory.getTemperatureFontStyle();
		waitScreen.setPage(waitScreen.requestProgressPage());
		AppViewHost appView = viewHost;
		// Background colour 0 replaces the colour set when the wait screen first appeared.
		appView.getStage().setBackgroundColor(0);
		// pageReadySignal waits for the next rendered frame, then hops to the main thread and is
		// skipped if disposing.
		getView().getRenderer().deferredTasks.add(new Runnable() {
			@Override
			public void run() {
				rs.lib.App.getInstance().mainThreadController.queueEvent(new Runnable() {
					@Override
					public void run() {
						if (disposing) return;
						pageReadySignal.dispatch(null);
					}
				});
			}
		});
	}

	private void loadLandscapeForLocation () {
		HostConfig hostModel = Host.getInstance().getModel();
		String landscapeId = hostModel.getLandscapeIdForLocation(locationId);
		// Launch dataText takes precedence over the location's stored landscape id.
		if (launchOptions.dataText != null) {
			final Uri uri = Uri.parse(launchOptions.dataText);
			// A content uri is imported; any other text is a landscape id, shown as a preview.
			if ("content".equals(uri.getScheme())) loadLandscapeUri(uri);
			else loadLandscape(launchOptions.dataText, true);
		} else {
			if (landscapeId != null) {
				String message = "Such url load NOT supported at this level: " + landscapeId;
				// A stored content-scheme id is routed to import instead of a direct load.
				boolean isContentUri = landscapeId.startsWith("content");
				CoreUtil.assertTrue(!isContentUri, message);
				if (isContentUri) {
					final Uri uri = Uri.parse(landscapeId);
					loadLandscapeUri(uri);
					return;
				}
			}
			// Also reached with a null landscapeId, which is passed unchanged to the load task
			// factory.
			loadLandscape(landscapeId, false);
		}
	}

	private void loadLandscapeUri (final Uri uri) {
		// The import starts on the main thread, because importLandscape() expects it.
		rs.lib.App.getInstance().mainThreadController.runOnThread(new Runnable() {
			@Override
			public void run() {
				importLandscape(uri);
			}
		});
	}

	@MainThread
	private void importLandscape (final Uri uri) {
		// Only content-scheme uris are imported, and only one import runs at a time.
		if (!"content".equals(uri.getScheme().toLowerCase())) return;
		if (importTask != null) return;
		importTask = new LandscapeImportTask(uri);
		importTask.onFinishSignal.addOnceListener(new EventListener() {
			@Override
			public void onEvent(Event event) {
				if (disposing) return;
				LandscapeImportTask task = importTask;
				importTask = null;
				if (task.getError() != null) {
					Logger.logSevere("landscape import error");
					return;
				}
				if (task.isCancelled()) {
					return;
				}
				// On success, the imported uri becomes the landscape id stored on the current
				// location's info. It is then loaded on the GL thread, and that load completes
				// landscapeLoadTask.
				String landscapeId = task.getResultUri().toString();
				String locationId = model.getLocation().getResolvedId();
				LocationInfo info = LocationInfoCollection.geti().get(locationId);
				info.setLandscapeId(landscapeId);
				info.apply();

				glThreadController.runOnThread(new Runnable() {
					@Override
					public void run() {
						loadLandscape(landscapeId, false);
					}
				});
			}
		});
		importTask.start();
	}

	public void loadLandscape (final String landscapeId, final boolean preview) {
		// Must run on the GL thread. checkGlThread() throws otherwise.
		checkGlThread();
		LandscapeLoadTask task = LandscapeLoadTaskFactory.build(stageHolder.getStage(), landscapeId);
		task.onFinishCallback = new BaseTask.FinishListener() {
			@Override
			public void onFinish(TaskEvent e) {
				boolean result = e.getTask().isSuccess();
				// The stage is marked as previewing only when a preview was asked for and the load
				// succeeded.
				stageHolder.getStage().landscapePreview = preview && result;
				// landscapeLoadTask is completed on the main thread, which lets the preload
				// composite finish.
				rs.lib.App.getInstance().mainThreadController.queueEvent(new Runnable() {
					@Override
					public void run() {
						if (disposing) return;
						landscapeLoadTask.done();
						landscapeLoadTask = null;
					}
				});
			}
		};
		landscapeTask = task;
		landscapeTask.start();
		ProgressWaitPage page = getView().waitScreen.getProgressPage();
		if (page != null) {
			page.setLocationId(locationId);
		}
	}

	@MainThread
	private void discardDigests() {
		Logger.log("App.discardDigestsForAllLocations()...");
		LocationInfoCollection collection = LocationInfoCollection.geti();
		// Each location's server digest is discarded, then the collection is saved once at the
		// end.
		for(Map.Entry<String, LocationInfo> entry : collection.getMap().entrySet()){
			LocationInfo info = entry.getValue();
			ServerLocationInfo si = info.getServerInfo();
			Logger.log("digest discarded: " + si.getId() + ", " + si.getName());
			si.discardDigest();
		}
		collection.apply();
	}

	private void updateTiltSensor() {
		// Sensor activity follows the parallax setting.
		tiltSensor.setSensorActive(GeneralSettings.isParallaxEnabled());
	}

	@MainThread
	public boolean isPaused () {
		return paused;
	}

	@MainThread
	public void onStart () {
		if(debugLog) Logger.log("App.onStart()");
		if (!stopped) Logger.logSevere("App.onStart(), already started");
		stopped = false;
		startSignal.dispatch(null);
		// Restarting gives the watchdog a full 60000 ms from this start, unless first-location
		// detection is still running.
		if (launchStuckTimer != null && !waitingFirstLocation) {
			launchStuckTimer.cancel();
			launchStuckTimer.start();
		}
		// During preload the UI is not started here. afterPreload() handles the stopped state
		// instead.
		if (preloading || disposing) {
			return;
		}
		startUi();
	}


	@MainThread
	public void onStop () {
		if(debugLog) Logger.log("App.onStop()");
		if (stopped) Logger.logSevere("App.onStop(), already stopped");
		stopped = true;
		stopSignal.dispatch(null);
		// The watchdog does not count time spent stopped. onStart() restarts it.
		if (launchStuckTimer != null) {
			launchStuckTimer.stop();
		}
		if (preloading || disposing) return;
		stopUi();
	}

	@MainThread
	public void onResume () {
		if(debugLog) Logger.log("App.resume()");
		if (!paused) Logger.logSevere("App.resume(), already resumed");
		paused = false;
		resumeSignal.dispatch(null);
	}

	@MainThread
	public void onPause () {
		if(debugLog) Logger.log("App.pause()");
		if (paused) Logger.logSevere("App.pause(), already paused");
		paused = true;
		pauseSignal.dispatch(null);
	}

	private void startUi () {
		// startUi() mirrors stopUi(): it stops the pending refresh and home-reset timers, stops
		// the model ticker, resumes the GL surface, then wakes the session and model updates on
		// the GL thread.
		tiltSensor.setEnabled(true);
		stopScreenRefreshTimer();
		stopHomeResetTimer();
		getView().screen.yoStage.getModel().ticker.setRunning(false);
		getView().surfaceView.onResume();
		glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (disposing) {
					return;
				}
				appSession.requestResume();
				model.setAutoUpdate(true);
			}
		});
	}

	private void stopUi () {
		tiltSensor.setEnabled(false);
		// The session sleeps and model auto-update stops on the GL thread first. Then, on the main
		// thread, the surface pauses and the ticker runs, but only if the app is still paused by
		// then.
		glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (disposing) return;

				appSession.requestSleep();
				model.setAutoUpdate(false);

				rs.lib.App.getInstance().mainThreadController.queueEvent(new Runnable() {
					@Override
					public void run() {
						if (disposing) return;
						if (!paused) return;
						getView().surfaceView.onPause();
						getView().screen.yoStage.getModel().ticker.setRunning(true);
					}
				});

			}

		});
	}

	private void onWaitFinished() {
		// The wait screen's finish may arrive on the GL thread, so waitFinishedSignal is
		// dispatched on the main thread.
		rs.lib.App.getInstance().mainThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (disposing) return;
				waitFinishedSignal.dispatch(null);
			}
		});
	}

	public void onInteraction () {
		// Each interaction is forwarded to tickSignal listeners.
		tickSignal.dispatch(null);
	}

	private void updateWeatherDays () {
		LocationState model = getModel();
		HostConfig hostModel = Host.getInstance().getModel();
		// The allowed weather day count comes from the host's premium state.
		model.getMomentModel().weatherController.setLimitedDaysCount(hostModel.getPremiumState().getLimitedDaysCount());
	}

	@MainThread
	private void onLimitedDaysChanged () {
		updateWeatherDays();
		glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (disposing) return;
				getView().screen.invalidate();
			}
		});
	}

	public void resolveCurrentLocation(boolean force) {
		if (disposing) return;
		// Throws if called before afterPreload() has finished.
		if (preloading) throw new IllegalStateException("still preloading");

		Host host = Host.getInstance();
		HostConfig hostModel = host.getModel();
		LocationManager locationManager = hostModel.getLocationManager();
		String locationId = locationManager.getSelectedId();
		if (locationId == null) {
			Logger.logSevere("resolveCurrentLocationAndLandscape(), locationManager.selectedId=null, skipped");
			return;
		}
		String currentLocationId = getModel().getLocation().getId();
		// A pending select counts as the current location, so asking again for the same target
		// does not start another select.
		if (selectLocationTask != null) {
			currentLocationId = selectLocationTask.getLocationId();
		}
		boolean isLocationChanged = !CoreUtil.equalsNullSafe(currentLocationId, locationId);
		if (isLocationChanged) {
			selectLocationAtomic(locationId, force);
			return;
		}
		// The landscape is compared only when the location is settled and not previewing.
		if (selectLocationTask != null) return; // wait for location change to complete
		// A previewed landscape (e.g. from the launch intent) stays until the preview panel's
		// Select or Cancel.
		if (getView().screen.yoStage.landscapePreview) return;

		String landscapeId = getView().screen.yoStage.getLandscape().info.getId();
		if (landscapeSelectTask != null) {
			landscapeId = landscapeSelectTask.getLandscapeId();
		}
		String locationLandscapeId = hostModel.getLandscapeIdForLocation(locationId);
		// Ids are compared after URL normalisation. For example, a pending select for the same
		// normalised id is not restarted, while a different one starts a new select.
		if (!CoreUtil.equalsNullSafe(LandscapeInfo.normalizeUrl(landscapeId), LandscapeInfo.normalizeUrl(locationLandscapeId))) {
			startLandscapeSelect(locationLandscapeId, force);
		}
	}

	public void selectLocationAtomic(final String locationId, final boolean force) {
		// Throws during preload. Any leftover landscape load is cancelled and reported, and an
		// analytics event is sent even if the call ends early below.
		if (preloading) throw new IllegalStateException("still preloading");

		if (landscapeTask != null) {
			Logger.analyticsCritical("myLandscapePreloadTask is not null for no reason, 2", CoreUtil.getStackTraceString(landscapeTask.constructionStack));
			landscapeTask.cancel();
			landscapeTask = null;
		}

		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
				.setCategory("app")
				.setAction("atomicSelectLocation")
				.build());

		if (locationId == null) {
			Logger.logSevere("atomicSelectLocation(), locationId=null, skipped");
			return;
		}
		String currentId = getModel().getLocation().getId();
		// Selecting the location that is already shown does nothing, and does not cancel any
		// pending select.
		if (CoreUtil.equalsNullSafe(locationId, currentId)) return;
		final AppViewHost viewHost = getView();
		YoStage stage = viewHost.screen.yoStage;
		SelectLocationTask task = new SelectLocationTask(stage, locationId);
		if (selectLocationTask != null) {
			selectLocationTask.cancel();
		}
		selectLocationTask = task;
		task.onFinishCallback = homeSelectFinishListener;
		// The wait screen controller shows the select task. force is passed through to it.
		appSession.getWaitScreenController().showTask(task, force);
		final String resolvedId = Host.getInstance().getModel().getLocationManager().resolveId(locationId);
		glThreadController.queueEvent(new Runnable() {
			public void run() {
				ProgressWaitPage page = viewHost.waitScreen.requestProgressPage();
				// The progress page shows the location id only when info for the resolved id is
				// cached. Otherwise it gets null.
				page.setLocationId(LocationInfoCollection.geti().get(resolvedId) == null ? null : locationId);
			}
		});
	}

	@MainThread
	public void setLandscape (String landscapeId, boolean force) {
		// A landscape set this way is never a preview.
		applyLandscape(landscapeId, force, false);
	}

	@MainThread
	public void applyLandscape (final String landscapeId, final boolean force, final boolean preview) {
		CoreUtil.assertMainThread();
		if (preloading) throw new IllegalStateException("still preloading");

		if (landscapeId == null) return;
		// Content uris are imported first. The import's result uri then goes through
		// applyLandscapeInfo(). The wait screen shows the import from the GL thread through a
		// ThreadSwitchTask.
		if (landscapeId.startsWith("content")) {
			LandscapeImportTask importTask = new LandscapeImportTask(Uri.parse(landscapeId));
			importTask.onFinishSignal.addListener(new EventListener() {
				@Override
				public void onEvent(Event event) {
					if (importTask.getError() != null) {
						Logger.logSevere("landscape import error");
						return;
					}
					if (importTask.isCancelled()) {
						return;
					}
					Uri resultUri = importTask.getResultUri();
					applyLandscapeInfo(resultUri.toString(), preview, force, true);
				}
			});
			glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					appSession.getWaitScreenController().showTask(new ThreadSwitchTask(importTask), force);
				}
			});
			return;
		}
		applyLandscapeInfo(landscapeId, preview, force, false);
	}

	@MainThread
	private void applyLandscapeInfo(final String landscapeId, boolean preview, final boolean force, boolean fromImport) {
		CoreUtil.assertMainThread();
		LocationState model = getModel();
		Location myLocation = model.getLocation();
		LocationManager locationManager = myLocation.getManager();
		LocationInfo info = myLocation.resolveCityInfo();
		// Set info for original location or for geolocation
		boolean isGeoLocMagic = myLocation.isGeoLocation() && "#global".equals(info.resolveLandscapeId());
		if (isGeoLocMagic) {
			GeoLocationInfo geoInfo = myLocation.getGeoLocationInfo();
			// The same landscape without preview does nothing. A preview re-applies it.
			if (CoreUtil.equalsNullSafe(geoInfo.getLandscape(), landscapeId) && !preview) {
				return;
			}
			info.setLandscapeId("#global");
			geoInfo.setLandscape(landscapeId);
		} else {
			if (CoreUtil.equalsNullSafe(info.getLandscapeId(), landscapeId) && !preview) {
				return;
			}
			info.setLandscapeId(landscapeId);
		}
		// Saves the info, then invalidates and applies the location manager so listeners see the
		// change before the stage switches.
		info.apply();
		locationManager.invalidate();
		locationManager.apply();
		if (LandscapeUrlUtils.shouldMarkSelected(landscapeId)) {
			GeneralSettings.markLandscapeIdSelected(landscapeId);
		}
		// The stage switch runs on the GL thread and is skipped once disposing.
		glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (disposing) return;
				startLandscapeSelect(landscapeId, force);
			}
		});
	}

	public YoStageLandscapeSelectTask startLandscapeSelect(String landscapeId, boolean force) {
		if (preloading) throw new IllegalStateException("still preloading");

		if (landscapeTask != null) {
			Logger.analyticsCritical("myLandscapePreloadTask is not null for no reason, 3", CoreUtil.getStackTraceString(landscapeTask.constructionStack));
			landscapeTask.cancel();
			landscapeTask = null;
		}
		if (landscapeSelectTask != null) {
			// The same landscape id already pending returns the existing task. Otherwise the old
			// task is cancelled and replaced.
			if (CoreUtil.equalsNullSafe(landscapeSelectTask.getLandscapeId(), landscapeId)) {
				return landscapeSelectTask;
			}
			landscapeSelectTask.cancel();
		}
		YoStage stage = view.screen.yoStage;
		landscapeSelectTask = new YoStageLandscapeSelectTask(stage, landscapeId);
		landscapeSelectTask.onFinishCallback = new FinishListener() {
			@Override
			public void onFinish(TaskEvent e) {
				// The finished task is disposed and the field cleared.
				landscapeSelectTask.dispose();
				landscapeSelectTask = null;
			}
		};
		appSession.getWaitScreenController().showTask(landscapeSelectTask, force);
		return landscapeSelectTask;
	}

	@UiThread
	public void reloadWeather () {
		Location location = getModel().getLocation();
		// Reloading before glOnLocationKnown() has set an id throws.
		if (location.getId() == null) throw new RuntimeException("Location is not initialized yet, App.isDisposing=" + disposing);
		final LocationWeather weather = location.weather;
		// Both current weather and forecast are reloaded with the flag true.
		weather.current.reload(true);
		weather.forecast.reload(true);
		if (debugAutoReload && weatherReloadTask == null) {
			// auto refresh weather for debugging
			weatherReloadTask = new Runnable() {
				@Override
				public void run() {
					weather.current.reload(true);
					// The runnable reposts itself every 5000 ms through the GL controller.
					glThreadController.postDelayed(this, 5000);
				}
			};
			weatherReloadTask.run();
		}
	}

	public void startScreenRefreshTimer() {
		// cancel() before start() resets the countdown, so the timer fires a full 60000 ms after
		// the latest call.
		screenRefreshTimer.cancel();
		screenRefreshTimer.start();
	}

	public void stopScreenRefreshTimer() {
		screenRefreshTimer.stop();
	}

	public void startHomeResetTimer() {
		// Same reset as the screen refresh timer: it fires 60000 ms after the latest call.
		homeResetTimer.cancel();
		homeResetTimer.start();
	}

	public void stopHomeResetTimer() {
		homeResetTimer.stop();
	}

	public boolean isNativeUiOpen () {
		// Example: two opens and one close leave the counter at 1, so native UI still counts as
		// open.
		return nativeUiCounter > 0;
	}

	public void onNativeUiOpen () {
		Logger.log("App.beforeNativeUiOpen(), myNativeUiCounter=" + nativeUiCounter);
		// Must run on the main thread. Each open dispatches the signal and asks the session to
		// sleep on the GL thread.
		if (Thread.currentThread() != rs.lib.App.getInstance().mainThreadController.getThread2()) throw new RuntimeException("not main thread");
		nativeUiCounter++;
		nativeUiOpenedSignal.dispatch(null);
		glThreadController.queueEvent(new Runnable() {
			public void run() {
				getAppSession().requestSleep();
			}
		});
	}

	public void onNativeUiClosed () {
		Logger.log("App.afterNativeUiClosed(), myNativeUiCounter=" + nativeUiCounter);
		if (Thread.currentThread() != rs.lib.App.getInstance().mainThreadController.getThread2()) throw new RuntimeException("not main thread");
		nativeUiCounter--;
		// More closes than opens are reported, and the counter is reset to 0 so later opens count
		// from zero.
		if (nativeUiCounter < 0) {
			Crashlytics.setInt("myNativeUiCounter", nativeUiCounter);
			Crashlytics.logException(new IllegalStateException("myNativeUiCounter < 0"));
			nativeUiCounter = 0;
		}
		nativeUiClosedSignal.dispatch(null);
		// Before the surface exists there is no GL thread, so the session resume is skipped.
		if (glThreadController == null) return;
		glThreadController.queueEvent(new Runnable() {
			public void run() {
				getAppSession().requestResume();
			}
		});
	}

	public Fragment getFragment() {
		return fragment;
	}

	public AppSession getAppSession() {
		return appSession;
	}

	public ScreenController getScreenController() {
		return screenController;
	}

	public TiltSensor getTiltSensor() {
		return tiltSensor;
	}

	public SoundManager getSoundManager () {
		return soundManager;
	}

	public LocationState getModel() {
		return model;
	}

	public AppViewHost getView() {
		return view;
	}

	public Context getContext () {
		return context;
	}

	public boolean isPreloading () {
		return preloading;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getRole() {
		return role;
	}

	public ScreenshotController getScreenshotController() {
		// Created lazily on first request and then reused.
		if (screenshotController == null) {
			screenshotController = new ScreenshotController(this);
		}
		return screenshotController;
	}

	public WeatherDebugContext getWeatherDebugContext() {
		// Created lazily on first request and then reused.
		if (weatherDebugContext == null) {
			weatherDebugContext = new WeatherDebugContext(this);
		}
		return weatherDebugContext;
	}

	public boolean isDisposing() {
		return disposing;
	}

	public YoStageController getStage () {
		return stageHolder;
	}

	private void checkGlThread () {
		// Compares the current thread with the GL controller's thread. The controller must already
		// exist.
		if (Thread.currentThread() != glThreadController.getThread2()) throw new RuntimeException("not GL thread");
	}

	/**
	 * Called from createGeoLocationTask() on API 23 and later. The callback must be invoked, or
	 * the preload waits on locationPermissionTask.
	 */
	public abstract void requestFirstLocationPermission (PermissionCallback callback);

	/**
	 * Called first in onReady(), on the thread that runs afterPreload().
	 */
	@WorkerThread
	protected abstract void loadInBackground ();

	/**
	 * Subclasses implement the location permission request and report the result through the
	 * callback.
	 */
	public abstract void requestLocationPermission(PermissionCallback callback);

	public abstract void onSessionEnd ();

	/**
	 * Runs in startPreload() after the view, session, sensor, timers and sound manager exist, and
	 * before preloadTask is created.
	 */
	protected void onPreload () {
		// override in child class
	}
}
