/*
 * Drives a live wallpaper engine's scene from first display to teardown. showLandscape attaches
 * size syncing, subscribes to time and settings changes, selects the first landscape and fades out
 * the wait screen, whose callback calls start. start hooks listeners on location data, then marks
 * the controller started so that onPause and onResume take effect. Location and landscape changes
 * go through resolveCurrentLocation. It starts either a SelectLocationTask via
 * atomicSelectLocation or a YoStageLandscapeSelectTask via startLandscapeSelect, and holds one
 * task of each kind at a time. Most listener work is queued onto the wallpaper's thread controller
 * and first checks the disposed flag, because dispose nulls the engine reference.
 */
package yo.wallpaper;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.app.ThreadController;
import rs.lib.app.ThreadManager;
import rs.lib.event.EventListener;
import rs.lib.event.Event;
import rs.lib.event.ObjectEvent;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.time.Moment;
import rs.lib.util.CoreUtil;

import yo.app.view.StageView;
import yo.host.Host;
import yo.host.task.LocationTimeUpdater;
import yo.host.WidgetMomentChangeEvent;
import yo.host.task.SelectLocationTask;
import yo.host.task.TiltSensor;
import yo.host.controller.WaitScreenController;
import yo.host.controller.YoStageController;
import yo.host.build.settings.Options;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.YoStageLandscapeSelectTask;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.ui.screen.wait.WaitScreen;
import yo.wallpaper.model.WallpaperModel;
import yo.wallpaper.settings.WallpaperSettings;
import yo.wallpaper.view2.WallpaperScreenHolder;
import yo.wallpaper.view2.WallpaperSizeSynchronizer;

/**
 * One instance serves one engine, and createControllers must run before showLandscape, since
 * showLandscape and start use sizeSynchronizer without a null check.
 */
public class WallpaperController {
	private StageView stageView;
	private WallpaperSizeSynchronizer sizeSynchronizer;
	private Wallpaper.Engine wallpaper;
	private BackgroundUpdate backgroundUpdate;
	/**
	 * Location id from the last time-updater event that matched neither the model location's id
	 * nor its resolved id; once set, resolveCurrentLocation targets it instead of
	 * Location.ID_HOME.
	 */
	private String pendingLocationId;
	private TiltSensor tiltSensor;

    /**
     * Info for the resolved id of the location being shown; homeLocationListener is attached to
     * this exact object, so atomicSelectLocation moves it and dispose detaches it.
     */
    private LocationInfo currentLocationInfo;
    /**
     * Non-null only while a landscape or location selection is in flight; each finish callback
     * clears its field only if the finishing task is still the current one.
     */
    private YoStageLandscapeSelectTask landscapeSelectTask;
    private SelectLocationTask locationSelectTask;
    /**
     * Runs after the wait screen fade-out queued by showLandscape; it calls start whether or not
     * hasError is set.
     */
    private WaitScreen.FinishCallback finishCallback = new WaitScreen.FinishCallback() {

		@Override
		public void onFinish(boolean hasError) {
			start();
		}
	};
	
    /**
     * Any location manager change re-runs resolution on the wallpaper thread; the disposed check
     * matters because the runnable may run after dispose.
     */
    private EventListener locationsChangedListener = new EventListener() {
        
        @Override
        public void onEvent (Event event) {
            wallpaper.threadController.queueEvent(new Runnable() {
                public void run () {
                    if (disposed) return;
                    resolveCurrentLocation(false);
                }
            });
        }
    };
    
    /**
     * The landscape of the running select task overrides the one shown on the stage. The wanted id
     * comes from the settings or, failing that, from the current location. For example, with no
     * setting, a location mapped to "X" and a stage showing "Y", a select for "X" starts. It does
     * nothing while a location select runs, since that task's finish callback re-resolves.
     */
    private EventListener homeLocationListener = new EventListener() {

        @Override
        public void onEvent(Event e) {
            wallpaper.threadController.queueEvent(new Runnable() {
                public void run() {
                    if (disposed) return;
                    YoStage stage = wallpaper.getViewHolder().viewController.yoStage;
                    String landscapeId = stage.getLandscape().info.getId();
                    if (landscapeSelectTask != null) landscapeId = landscapeSelectTask.getLandscapeId();
                    String newLandscapeId = WallpaperSettings.getSelectedLandscapeId();
                    if (newLandscapeId == null) {
                        String locationId = wallpaper.getModel().getLocation().getId();
                        newLandscapeId = Host.getInstance().getModel().getLandscapeIdForLocation(locationId);
                    }
                    if (CoreUtil.equalsNullSafe(landscapeId, newLandscapeId)) return;
                    if (locationSelectTask != null) return;
                    startLandscapeSelect(newLandscapeId, false);
                }
            });
        }
        
    };
    
    /**
     * Registered on the wait screen controller's onStart and does nothing.
     */
    private EventListener emptyListener = new EventListener() {
        public void onEvent(Event e) { }
    };
    
	/**
	 * Once the wait screen controller finishes, a frame is requested so the scene is redrawn.
	 */
	private EventListener resetListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			wallpaper.requestRender();
		}
		
	};

    /**
     * Runs on the firing thread rather than being queued, and only deltas marked home trigger
     * resolution.
     */
    private EventListener homeDeltaListener = new EventListener() {
        
        @Override
        public void onEvent (Event event) {
            if (disposed) return;
            
            LocationDelta delta = (LocationDelta) ((ObjectEvent) event).payload;
            if (delta.home) {
                resolveCurrentLocation(false);
            }
        }
    };

	/**
	 * started turns true inside start's queued runnable; before that onPause and onResume return
	 * at once. disposed is set first in dispose so queued runnables bail out.
	 */
	private boolean started = false;
	private boolean disposed = false;

	/**
	 * Only the tilt sensor is made here; the size synchronizer and background update come from
	 * createControllers.
	 */
	public WallpaperController(Wallpaper.Engine wallpaper) {
		Logger.log("WallpaperController()");
		this.wallpaper = wallpaper;
		tiltSensor = new TiltSensor();
	}
	
	public void createControllers() {
		sizeSynchronizer = new WallpaperSizeSynchronizer(this);
		backgroundUpdate = new BackgroundUpdate(this);
	}
	
	/**
	 * Listeners and tasks are released while wallpaper is still set, because several steps read
	 * it. wallpaper is nulled last, and runnables queued earlier check disposed before touching
	 * it.
	 */
	public void dispose() {
	    Logger.log("WallpaperController.dispose()");
	    disposed = true;
	    
	    if (stageView != null) stageView.dispose();
	    
	    LocationTimeUpdater locationTimeUpdater = Host.getInstance().getLocationTimeUpdater();
	    if (locationTimeUpdater != null) {
	        locationTimeUpdater.changedSignal.remove(momentListener);
	    }
	    Options.getLoaded().onChange.remove(updateListener);
	    // sizeSynchronizer and backgroundUpdate are created together in createControllers, so one
	    // null check covers both.
	    if (sizeSynchronizer != null) {
	        sizeSynchronizer.detach();
	        backgroundUpdate.stop();
	    }
	    tiltSensor.setEnabled(false);
	    if (landscapeSelectTask != null) {
	        landscapeSelectTask.cancel();
	        landscapeSelectTask = null;
	    }
	    if (locationSelectTask != null) {
	        locationSelectTask.cancel();
	        locationSelectTask = null;
	    }
	    Host.getInstance().getModel().getLocationManager().onChange.remove(locationsChangedListener);
	    
	    if (currentLocationInfo != null) {
	        currentLocationInfo.onChange.remove(homeLocationListener);
	        currentLocationInfo = null;
	    }
	    
	    WallpaperModel model = wallpaper.getModel();
	    if (model != null) {
	        model.getLocation().onChange.remove(homeDeltaListener);
	    }
	    wallpaper = null;
	}
	
	/**
	 * Fires on Options changes; after dispose it logs an error and returns without applying
	 * settings.
	 */
	private EventListener updateListener = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
		    if (disposed) {
		        Logger.logError("WallpaperController is disposed, skipped");
		        new RuntimeException("WallpaperController is disposed, skipped");
		        return;
		    }

		    applySettings();
		}
	};
	
	/**
	 * The event's moment is copied into the model, invalidated and applied. If the event's
	 * location differs from the shown one, the running selection is cancelled, the id is kept in
	 * pendingLocationId so later resolutions aim at it, and a new selection starts.
	 */
	private EventListener momentListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			final WidgetMomentChangeEvent event = (WidgetMomentChangeEvent)e;
			wallpaper.threadController.queueEvent(new Runnable() {
				
				@Override
				public void run() {
					if (disposed) return;
					MomentModel momentModel = wallpaper.getModel().getMomentModel();
					momentModel.moment.assign(event.moment);
					momentModel.invalidateAll();
					momentModel.apply();
					
					Location location = wallpaper.getModel().getLocation();
					if (!CoreUtil.equalsNullSafe(location.getId(), event.locationId) && !CoreUtil.equalsNullSafe(location.getResolvedId(), event.locationId)) {
						if (locationSelectTask != null) {
							// we are still in processing of previous location but new must be selected
							locationSelectTask.cancel();
						}
	    				pendingLocationId = event.locationId;
	    				atomicSelectLocation(event.locationId, false);
					}

				}
			});
		}
	};
	
	/**
	 * The deferrer is flushed so pending deferred work runs before the fade-out is queued. The
	 * fade-out runs on a later pass of the current thread controller, after the landscape and
	 * settings are in place.
	 */
	public void showLandscape(Landscape landscape) {
		sizeSynchronizer.attach();
		
        LocationTimeUpdater locationTimeUpdater = Host.getInstance().getLocationTimeUpdater();
        if (locationTimeUpdater != null) {
            locationTimeUpdater.changedSignal.add(momentListener);
        }
		WallpaperScreenHolder view = wallpaper.getViewHolder();
		stageView = new StageView(view.getStage().getUiManager(), view.viewController.yoStage.getStageModel());
		stageView.init();
		YoStage stage = view.viewController.yoStage;
		stage.selectLandscape(landscape);
		applySettings();
		Options.getLoaded().onChange.add(updateListener);

		ThreadController threadController = ThreadManager.getCurrent();
		threadController.getDeferrer().flush();
		threadController.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				wallpaper.getViewHolder().waitScreen.fadeOut(finishCallback);
			}
		});
	}

	/**
	 * Guarded by disposed because the fade-out can end after dispose. The paused state is read on
	 * the App thread and handed to the wallpaper thread. If the engine was paused at that moment,
	 * the stage is put to sleep there, because an onPause before started was set returned without
	 * doing so.
	 */
	private void start() {
	    if (disposed) return;
		WaitScreenController controller = sizeSynchronizer.getWaitScreenController();
		
		controller.onStart.add(emptyListener);
		controller.onFinish.add(resetListener);
		controller.start();
		
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        String homeId = locationManager.resolveId(Location.ID_HOME);
        LocationInfo locationInfo = LocationInfoCollection.geti().get(homeId);
        locationInfo.onChange.add(homeLocationListener);
        this.currentLocationInfo = locationInfo;
        locationManager.onChange.add(locationsChangedListener);
        
        WallpaperModel model = wallpaper.getModel();
        model.getLocation().onChange.add(homeDeltaListener);
		
		App.geti().threadController.queueEvent(new Runnable() {
			
			@Override
			public void run() {
			    if (disposed) return;
				String locationId = wallpaper.getModel().getLocation().getId();
				Moment moment = wallpaper.getModel().getMomentModel().moment;
				LocationTimeUpdater locationTimeUpdater = Host.getInstance().getLocationTimeUpdater();
				if (locationTimeUpdater != null) {
				    locationTimeUpdater.setLocation(locationId, moment);
				}
				started = true;
				final Boolean paused = wallpaper.isPaused();
				wallpaper.threadController.queueEvent(new Runnable() {
					
					@Override
					public void run() {
						updateFrameRate();
						YoStageController stage = wallpaper.getStage();
						if (paused) {
							Logger.log("onStart(), before requestSleep() because mainPaused");
							stage.requestSleep();
						}
					}
				});
			}
		});
	}

	/**
	 * Disables tilt input, then updates the volume, which is muted whenever the engine reports
	 * paused. Frame rate and sleep are changed on the wallpaper thread.
	 */
	public void onPause() {
		if (!started) return;
		tiltSensor.setEnabled(false);
		updateVolume();
		wallpaper.threadController.queueEvent(new Runnable() {

			@Override
			public void run() {
				updateFrameRate();
				YoStageController stage = wallpaper.getStage();
				Logger.log("onPause() before requestSleep()");
				stage.requestSleep();
			}
		});
	}

	/**
	 * Tilt input comes back only when the dynamic setting is on, matching the animation mode.
	 */
	public void onResume() {
		if (!started) return;
		tiltSensor.setEnabled(WallpaperSettings.isDynamic());
		updateVolume();
		wallpaper.threadController.queueEvent(new Runnable() {

			@Override
			public void run() {
				updateFrameRate();
				YoStageController stage = wallpaper.getStage();
				Logger.log("onResume() before releaseSleep()");
				stage.releaseSleep();
			}
		});
	}

	/**
	 * Sensor and volume are set on the calling thread. View invalidation, location resolution and
	 * animation mode run through runOnThread on the wallpaper thread, after a disposed check.
	 */
	private void applySettings() {
		boolean isParallax = WallpaperSettings.isParallaxEnabled();
		tiltSensor.setSensorActive(isParallax);
		updateVolume();
		
	    wallpaper.threadController.runOnThread(new Runnable() {
			
			@Override
			public void run() {
			    if (disposed) return;
				wallpaper.getViewHolder().viewController.invalidate();
				resolveCurrentLocation(false);
				updateAnimationMode();
				
			}
		});
	
	}
	
	
	/**
	 * Example: a volume setting of 0.7 while the engine reports paused gives 0.0; when not paused,
	 * 0.7 is passed on unchanged.
	 */
	public void updateVolume() {
		float value = WallpaperSettings.getVolume();
		if (wallpaper.isPaused()) {
			value = 0.0f;
		}
		wallpaper.getSound().setVolume(value);
	}
	
	/**
	 * Picks the wanted location, pendingLocationId or home, and the current one: the running
	 * task's id, else the model's. If they differ, a location select starts, with the flag passed
	 * as controlLandscapeSelectTask. For example, pending "A" against a model showing "B" selects
	 * "A". If they match, the wanted landscape is compared with the pending or shown one, and a
	 * landscape select starts only when they differ and no location task runs.
	 */
	public void resolveCurrentLocation(boolean ignoreLandscapeSelectionTask) {
	    
	    // find active locationId. that can be pending, waiting resolve or
	    // locationSelectTask in a random state
	    
	    String locationId = Location.ID_HOME;
	    if (pendingLocationId != null) locationId = pendingLocationId;
	    if (locationId == null) {
	        Logger.logSevere("resolveCurrentLocationAndLandscape(), locationId is null, skipped");
	        return;
	    }
	    
	    
	    LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
	    String currentLocationId = wallpaper.getModel().getLocation().getId();
	    if (locationSelectTask != null) {
	        currentLocationId = locationSelectTask.getLocationId();
	    }

		if (!CoreUtil.equalsNullSafe(currentLocationId, locationId)) {
		    atomicSelectLocation(locationId, ignoreLandscapeSelectionTask);
		    return;
		}
	    
        Landscape landscape = wallpaper.getViewHolder().viewController.yoStage.getLandscape();
        String landscapeId = WallpaperSettings.getSelectedLandscapeId();
        if (landscapeId == null) {
            landscapeId = Host.getInstance().getModel().getLandscapeIdForLocation(locationId);
        }
        if (landscapeId == null) {
            Logger.logError("WallpaperController, landscapeId is null, locationInfo...\n + " + currentLocationInfo);
        }
        String currentLandscapeId = landscape.info.getId();
        String currentSelectedLandscapeId = landscapeSelectTask == null ? currentLandscapeId : landscapeSelectTask.getLandscapeId();
        String correctLandscapeId = landscapeId;
        // Both ids go through normalizeUrl, so two spellings of the same landscape do not trigger
        // a reselect.
        if (CoreUtil.equalsNullSafe(LandscapeInfo.normalizeUrl(currentSelectedLandscapeId), LandscapeInfo.normalizeUrl(correctLandscapeId))) {
            return;
        }
        if (locationSelectTask != null) {
            return;
        }

        startLandscapeSelect(landscapeId, false);
	}
	
	/**
	 * Starts true, and updateAnimationMode acts only on a change, so a first call with dynamic on
	 * does nothing.
	 */
	private boolean animationMode = true;
	
	/**
	 * Dynamic mode wakes the stage and stops background updates; static mode sleeps the stage and
	 * turns background updates on instead.
	 */
	private void updateAnimationMode() {
		boolean mode = WallpaperSettings.isDynamic();
		if (animationMode == mode) return;
		animationMode = mode;
        YoStageController stage = wallpaper.getStage();
		if (mode) {
		    Logger.log("updateAnimationMode() before releaseSleep()");
		    stage.releaseSleep();
		}
		else {
		    Logger.log("updateAnimationMode() before requestSleep()");
		    stage.requestSleep();
		}

		backgroundUpdate.setActive(!mode);
		updateFrameRate();
	}

	/**
	 * The deferrer is flushed before the frame rate is set: 1 while animating, 0 otherwise. A
	 * render is then requested so the change shows.
	 */
	private void updateFrameRate() {
		ThreadManager.getCurrent().getDeferrer().flush();
		wallpaper.updateFrameRate(animationMode ? 1 : 0);
		wallpaper.requestRender();
	}
	
	/**
	 * homeLocationListener moves to the info of the resolved id, and the task is built on the
	 * stage. For home, the selected landscape override is passed, even when the setting is null.
	 * The task goes to the wait screen controller's showTask; the previous task is cancelled only
	 * after that, and the new task's finish callback is set last.
	 */
	public void atomicSelectLocation (String locationId, boolean controlLandscapeSelectTask) {
	    if (locationId == null) {
	        Logger.logSevere("atomicSelectLocation(), locationId=null, skipped");
	        return;
	    }
	    if (locationSelectTask != null) Logger.logSevere("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=" + locationId); 
	    if (currentLocationInfo != null) currentLocationInfo.onChange.remove(homeLocationListener);
	    String resolvedId = Host.getInstance().getModel().getLocationManager().resolveId(locationId);
	    currentLocationInfo = LocationInfoCollection.geti().get(resolvedId);
	    currentLocationInfo.onChange.add(homeLocationListener);

		WallpaperScreenHolder surfaceView = wallpaper.getViewHolder();
		SelectLocationTask task = new SelectLocationTask(surfaceView.viewController.yoStage, locationId);
		if (Location.ID_HOME.equals(locationId)) {
			task.setLandscapeOverrideId(WallpaperSettings.getSelectedLandscapeId());
		}
		sizeSynchronizer.getWaitScreenController().showTask(task, controlLandscapeSelectTask);
		
		if (locationSelectTask != null) {
		    locationSelectTask.cancel();
		}
		
		locationSelectTask = task;
		locationSelectTask.onFinishCallback = new SelectLocationFinishCallback();
	}
	
	/**
	 * The earlier landscape task is cancelled first. The finish callback disposes each task but
	 * clears the field only for the current one, so an older task ending late cannot clear a newer
	 * one.
	 */
	public void startLandscapeSelect (String landscapeId, boolean controlLandscapeSelectTask) {
	    if (landscapeSelectTask != null) landscapeSelectTask.cancel();
	    
        YoStage stage = wallpaper.getViewHolder().viewController.yoStage;
        landscapeSelectTask = new YoStageLandscapeSelectTask(stage, landscapeId);
        landscapeSelectTask.onFinishCallback = new Task.FinishListener() {
            
            @Override
            public void onFinish(TaskEvent e) {
                YoStageLandscapeSelectTask task = (YoStageLandscapeSelectTask) e.getTask();
                task.dispose();
                if (task == landscapeSelectTask) landscapeSelectTask = null;
            }
        };
        landscapeSelectTask.start();
        // the task may have finished and cleared itself during start()
        if (landscapeSelectTask != null) {
            sizeSynchronizer.getWaitScreenController().showTask(landscapeSelectTask, controlLandscapeSelectTask);
        }
	}
	
	/**
	 * Clears locationSelectTask only if it is this task, and stops on cancellation or error.
	 * Otherwise it flushes the deferrer and re-resolves with true. That passes the flag on to any
	 * further location select and lets the landscape be checked against the newly shown location.
	 */
	class SelectLocationFinishCallback implements Task.FinishListener {

		@Override
		public void onFinish(TaskEvent e) {
			SelectLocationTask task = (SelectLocationTask) e.getTask();
		    if (task == locationSelectTask) {
                locationSelectTask = null;
		    }
			if (task.isCancelled() || task.getError() != null) {
				return;
			}
			
			wallpaper.threadController.getDeferrer().flush();
            
            resolveCurrentLocation(true);
		}
	}
	
	/**
	 * Null until createControllers runs.
	 */
	public WallpaperSizeSynchronizer getSizeSynchronizer() {
		return sizeSynchronizer;
	}	
	
	public Wallpaper.Engine getWallpaper() {
		return wallpaper;
	}

	/**
	 * Same sensor for the whole controller lifetime; dispose only disables it.
	 */
	public TiltSensor getTiltSensor() {
		return tiltSensor;
	}
}
