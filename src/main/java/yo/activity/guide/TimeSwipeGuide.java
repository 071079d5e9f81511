/*
 * Runs the time-swipe tutorial. On start it logs "tutorial_begin" and subscribes to option
 * changes. It then launches at once if autoStart is set, otherwise after a single-tick 5000 ms
 * timer that pausing stops and resuming restarts. Launching marks the launch pending and starts
 * the session's time-swipe controller on the GL thread. If the tutorial reports it was enjoyed,
 * the main thread marks the tutorial complete and applies options, and settingsListener finishes
 * the guide on an option change once that flag is set. A static instance field lets only one guide
 * exist at a time: the constructor throws while it is set, and onFinish clears it.
 */
package yo.activity.guide;

import android.os.Bundle;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;
import yo.host.Host;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.Options;

public class TimeSwipeGuide extends Guide {
	private DelayTimer timer;
	private static TimeSwipeGuide instance = null;
	/**
	 * Holds a stack trace captured by the first onFinish, so that a second call throws with where
	 * the first one happened.
	 */
	private Exception  lastDisposeException;
	private EventListener settingsListener = new EventListener() {
		public void onEvent(Event e) {
			if (!GeneralSettings.isTutorialComplete()) return;
			// Any option change triggers this check, but it finishes only a started guide whose
			// tutorial is already marked complete.
			if (started) finish();
		}
	};
	/**
	 * Set when the launch begins and not reset here; it stops onResumed from restarting the timer
	 * after the launch.
	 */
	private boolean launchPending;
	private final EventListener timerListener = new EventListener() {
		public void onEvent(Event event) {
			launchTutorial();
		}
	};
	public boolean autoStart = false;

	public TimeSwipeGuide(GuideManager guideManager) {
		super(guideManager);
		Logger.log("TimeSwipeGuide()");
		timer = new DelayTimer(5000, 1);
		timer.onTick.add(timerListener);
		if (instance != null) throw new IllegalStateException("ourInstance is not null, log...\n"+ Logger.logBuffer);
		// Cleared again in onFinish, which lets the next guide be constructed.
		instance = this;
	}

	@Override
	protected void onFinish() {
		Logger.log("TimeSwipeGuide.doDispose()");
		instance = null;
		if(lastDisposeException != null){
			throw new RuntimeException("second dispose\nlastDisposeException...\n" + CoreUtil.getStackTraceString(lastDisposeException));
		}
		timer.stop();
		timer.onTick.remove(timerListener);
		timer = null;
		lastDisposeException = new Exception();
	}

	@Override
	protected void onStart() {
		Logger.log("TimeSwipeGuide.doStart()");
		Bundle params = new Bundle();
		Host.getInstance().analytics.logEvent("tutorial_begin", params);
		Options.getLoaded().onChange.add(settingsListener);
		if (autoStart) {
			launchTutorial();
			return;
		}

		// Counts down only while not paused; onResumed restarts it otherwise.
		if (!paused) timer.start();
	}

	@Override
	protected void onCleanup() {
		Logger.log("TimeSwipeGuide.doFinish()");
		Bundle params = new Bundle();
		Host.getInstance().analytics.logEvent("tutorial_complete", params);
		Options.getLoaded().onChange.remove(settingsListener);
		timer.stop();
	}

	@Override
	protected void onPaused() {
		timer.stop();
	}

	@Override
	protected void onResumed() {
		if (launchPending) return;
		timer.cancel();
		timer.start();
	}

	private void launchTutorial() {
		launchPending = true;
		// The atlas task must exist before launch; a missing one throws on the calling thread
		// before anything is posted.
		if (manager.getActivity().getMainController().tutorialAtlasTask == null) {
			throw new RuntimeException("myApp.tutorialAtlasTask is null");
		}
		getApp().glThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (isPaused()) return;
				TutorialTimeSwipeController timeSwipe = getApp().getAppSession().getTimeSwipeController();
				timeSwipe.onFinished.add(tutorialFinishListener);
				timeSwipe.start();
			}
		});

	}

	private EventListener tutorialFinishListener = new EventListener() {
        public void onEvent(Event e){
            TutorialTimeSwipeController target = getApp().getAppSession().getTimeSwipeController();
            Logger.log("onTimeSwipeTutorialFinish(), complete=" + target.isEnjoyed());
            // Only an enjoyed tutorial marks completion; otherwise the guide keeps running.
            if (!target.isEnjoyed())
                return;

            App.getInstance().mainThreadController.post(new Runnable() {
				@Override
				public void run() {
					GeneralSettings.setTutorialComplete(true);
					Options.getOnMainThread().apply();
                }
			});
        }
	};
}
