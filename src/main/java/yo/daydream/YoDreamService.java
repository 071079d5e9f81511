/*
 * A DreamService that runs the app as a daydream. Once attached, it waits for Host to load, then
 * configures the window from DreamSettings, sends an analytics screen view, builds a
 * DaydreamAppController and preloads it into main_content. On readySignal, postStart() moves to
 * the GL thread to let a session finish request end the dream and to make the open-app button
 * launch MainActivity. idleSignal ends the dream. Detaching unhooks and disposes the controller,
 * and the detached flag makes later callbacks do nothing.
 */
package yo.daydream;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.service.dreams.DreamService;
import android.support.annotation.MainThread;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.activity.MainActivity;
import yo.app.R;
import yo.host.Host;

@SuppressLint("NewApi")
public class YoDreamService extends DreamService {

	private DaydreamAppController controller;
	
	private EventListener startupListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			onStartupComplete();
		}
		
	};
	
	private EventListener restartListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			postStart();
		}
	};
	
	
	private EventListener exitListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Posts twice to the main thread, so the launch happens two main-thread turns after
			// the button event.
			App.getInstance().mainThreadController.post(new Runnable() {
				
				@Override
				public void run() {
					App.getInstance().mainThreadController.post(new Runnable() {
						
						@Override
						public void run() {
							Intent intent = new Intent();
							// A service is not an activity context, so starting an activity from
							// it needs a new task.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
							intent.setClass(YoDreamService.this, MainActivity.class);
							startActivity(intent);
							YoDreamService.this.finish();
						}
					});
				}
			});
		}
	};

	private EventListener finishListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			YoDreamService.this.finish();
		}
	};
	

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Initialization waits until Host has loaded, so it can run after the window has already
		// detached.
		Host.getInstance().runWhenLoaded(new Runnable() {
			
			@Override
			public void run() {
				initialize();
			}
		});
		

	}
	
	private void initialize () {
		if (detached) return;
		setInteractive(true);
		setFullscreen(DreamSettings.isFullscreen());
		setScreenBright(!DreamSettings.isNightMode());
		Tracker tracker = Host.getInstance().getTracker();
		tracker.setScreenName(ScreenInfo.isTv ? "TvDaydream" : "Daydream");
		tracker.send(new HitBuilders.AppViewBuilder().build());

		setContentView(R.layout.daydream);
		
		controller = new DaydreamAppController(this);
		controller.setRole(2);
		controller.onCreate();

		controller.pageReadySignal.addListener(startupListener);
		controller.readySignal.addListener(restartListener);
		controller.idleSignal.addListener(finishListener);
		
		RelativeLayout appViewContainer = (RelativeLayout)findViewById(R.id.main_content);
		controller.preload(appViewContainer);
		// Covers the case where onDreamingStarted came before the controller existed and so could
		// not start it.
		if (dreaming) controller.onStart();

	}
	
	private boolean dreaming = false;
	private boolean detached = false;
	
	@Override
	public void onDetachedFromWindow() {
		detached = true;
		if (controller == null) return;
		// The exit listener is removed only if registerFinish() added it, which never happens on
		// TV.
		if (finishRegistered && !ScreenInfo.isTv) {
			controller.getView().screen.getOpenAppButton().onClick.removeListener(exitListener);
		}
		controller.pageReadySignal.removeListener(startupListener);
		controller.readySignal.removeListener(restartListener);
		controller.idleSignal.removeListener(finishListener);
		controller.dispose();
		controller = null;
		super.onDetachedFromWindow();
	}

	private void onStartupComplete() {
	}
	
	@MainThread
	public void postStart() {
		if (detached) return;
		// Runs on the GL thread and checks the detached flag again there, because detaching can
		// happen before the posted task runs.
		controller.glThreadController.post(new Runnable() {
			
			@Override
			public void run() {
				  if (detached) return;
				  registerFinish();
			}
		});
	}
	
	private boolean finishRegistered = false;
	private void registerFinish() {
		// A finish request from the session is moved to the main thread before the dream ends.
		controller.getAppSession().onFinishRequest = new Runnable() {
			@Override
			public void run() {
				App.getInstance().mainThreadController.post(new Runnable() {
					
					@Override
					public void run() {
						finish();
					}
				});
				
			}
		};
		finishRegistered = true;
		
		// not attached on TV
		if (!ScreenInfo.isTv) controller.getView().screen.getOpenAppButton().onClick.addListener(exitListener);

	}

	@Override
	public void onDreamingStarted() {
		super.onDreamingStarted();
		Logger.log("onDreamingStarted()");
		if (detached) return;
		dreaming = true;
		// A controller that does not exist yet is started later in initialize() through the
		// dreaming flag.
		if (controller != null) controller.onStart();
	}
	
	@Override
    public void onDreamingStopped() {
		Logger.log("onDreamingStopped()");
		if (detached) return;
		dreaming = false;
		// The controller stops before the superclass handles the stop.
		if (controller != null) controller.onStop();
        super.onDreamingStopped();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (controller == null) return;
		if (detached) return;
		// A configuration change counts as user interaction for the controller.
		controller.onInteraction();
	}
	

}
