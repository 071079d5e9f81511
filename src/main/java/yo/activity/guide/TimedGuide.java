package yo.activity.guide;

import android.support.annotation.NonNull;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;

/**
 * Base for guides that launch once, either at start or after a 5000 ms single-tick timer that runs
 * only while the guide is not paused; launched is set at most once.
 */
public abstract class TimedGuide extends Guide {
	public boolean immediateStart;
	private DelayTimer timer;
	private boolean launched = false;

	private final EventListener timerListener = new EventListener() {
		public void onEvent(Event event) {
			// A second tick after launch means the timer was not dropped; the log shows the
			// lifecycle calls that led here.
			if (launched) throw new IllegalStateException("Already launched, log...\n" + debugLog);

			launched = true;
			updateActive();
		}
	};
	private String debugLog = "";

	public TimedGuide(GuideManager guideManager) {
		super(guideManager);
	}

	@Override
	protected void onStart() {
		debugLog += "doStart(), paused=" + paused + "\n";
		if (immediateStart) {
			launched = true;
			updateActive();
			return;
		}
		// Starts or drops the timer depending on paused.
		updateTimer();
	}

	@Override
	protected void onCleanup() {
		debugLog += "doFinish(), myTimer=myTimer\n";
		if (timer == null) return;
		timer.stop();
		timer.onTick.remove(timerListener);
		timer = null;
	}

	@Override
	protected void onPaused() {
		debugLog += "doPaused(), myTimer=" + timer + "\n";
		if (launched) return;
		updateTimer();
	}

	@Override
	protected void onResumed() {
		debugLog += "doResumed(), launched=" + launched + ", myTimer=" + timer + "\n";
        if (launched) return;
		updateTimer();
	}


	private void updateTimer() {
		// True when no timer is running; compared against paused so the timer is created or
		// dropped only on a change.
		boolean newPaused = timer == null || !timer.isRunning();
		if (paused == newPaused) return;
		if (newPaused) {
			// Holds because newPaused is true only when the timer is null or stopped, so a
			// stopped but present timer fails here.
			if (timer != null) throw new IllegalStateException("myTimer is already created");
			timer = createTimer();
			timer.onTick.add(timerListener);
			timer.start();
		} else {
			// drop it
			if (timer == null) return;
			timer.onTick.remove(timerListener);
			timer.stop();
			timer = null;
		}
	}

	@NonNull
	private DelayTimer createTimer() {
		// Waits 5000 ms and ticks once.
		return new DelayTimer(5000, 1);
	}

	@Override
	protected void onEnvironmentChanged() {
		debugLog += "doViewTouch(), myTimer=" + timer + ", myIsLaunched=" + launched + ", paused=" + getMainActivity().isPaused() + "\n";
		// Any environment change restarts the 5 s countdown, so the guide launches only after 5 s
		// without one.
		if(!launched && !paused){
			if(timer==null) {
				if(Logger.testMode) {
					throw new RuntimeException("myTimer is null. this=" + this + ", myIsDisposing=" + this.stopped + ", myIsCancelled=" + this.interrupted + ", myIsRunning=" + this.started + "\nlog..." + debugLog);
				}
				return;
			}
			// Cancel before start resets the countdown instead of continuing the old one.
			timer.cancel();
			timer.start();
		}
	}

	/**
	 * Called once when the guide launches, after the timer ticks or at once on immediate start.
	 */
	abstract protected void updateActive();

	@Override
	protected void onFinish() {
	}

}
