/*
 * Runs a timer-driven debug script against the weather-debug context. start launches the timer
 * paused, calls the onStart hook so a subclass can stage the model, then enables play through a
 * chain of deferred runnables and records startTime. A separate path applies the stage model,
 * waits for any season load in progress on the landscape, sets up video capture and then calls the
 * onCaptureReady hook.
 */
package yo.app.debug;

import rs.lib.app.Deferrer;
import rs.lib.app.ThreadManager;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.TimerScript;

import yo.app.App;
import yo.app.location.LocationState;
import yo.app.view.AppViewHost;
import yo.lib.model.location.Location;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.Landscape;

public class DebugScript extends TimerScript {
	protected static boolean playEnabled = true;
	protected WeatherDebugContext context;
	protected float startTime;
	private String seasonId;
	private EventListener seasonLoadListener = new EventListener() {
		public void onEvent(Event event) {
			prepareLandscape();
		}
	};

	public DebugScript(WeatherDebugContext context) {
		this.context = context;
	}

	public void start() {
		super.start();
		// Play stays off while onStart changes the model; only the innermost queued runnable turns
		// it back on.
		this.setPlay(false);
		this.onStart();
		Deferrer deferrer = ThreadManager.current().getDeferrer();
		deferrer.schedule();
		// Each runnable only queues the next, so play is enabled and startTime set only after the
		// fifth nested runnable runs.
		deferrer.queue(new Runnable() {
			public void run() {
				deferrer.schedule();
				deferrer.queue(new Runnable() {
					public void run() {
						deferrer.queue(new Runnable() {
							public void run() {
								deferrer.queue(new Runnable() {
									public void run() {
										deferrer.queue(new Runnable() {
											@Override
											public void run() {
												DebugScript.this.startTime = System.currentTimeMillis();
												DebugScript.this.setPlay(true);
											}
										});
									}
								});
							}
						});
					}
				});
			}
		});
	}

	protected void onStart() {
	}

	private void prepareLandscape() {
		App app = this.context.getApp();
		// Without a season id the day model keeps its own season.
		if (seasonId != null) {
			LocationState model = app.getModel();
			Location location = model.getLocation();
			model.getMomentModel().day.setDebugSeasonId(seasonId);
		}

		AppViewHost view = app.getView();
		YoStage stage = view.screen.yoStage;
		stage.getStageModel().apply();

		final Landscape landscape = stage.getLandscape();
		// If a season is still loading, capture waits for onSeasonLoadFinish; the listener removes
		// itself, so each call starts capture once.
		if (landscape.isSeasonLoading()) {
			landscape.onSeasonLoadFinish.addListener(new EventListener() {
				public void onEvent(Event event) {
					landscape.onSeasonLoadFinish.removeListener(this);
					beginCapture();
				}
			});
		} else {
			beginCapture();
		}
	}

	private void beginCapture() {
		App app = this.context.getApp();
		Landscape landscape = app.getView().screen.yoStage.getLandscape();
		landscape.setupVideoCapture("daySwipe");
		onCaptureReady();
	}

	protected void onCaptureReady() {
	}


}
