/*
 * Runs a callback after growing delays, for retrying: each scheduleNextRetry arms one DelayTimer
 * with the interval for the current retry count and then counts up, and each timer tick calls the
 * callback. reset, undoRetry and setRunning change the count or pause and resume the timer, while
 * stop detaches the listener and drops the callback.
 */
package rs.lib;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;

public class AutoRepeater {
	
	/**
	 * Delays in seconds, indexed by retry count; counts past the end reuse the last value, 1800 s.
	 */
	private static int[] RETRY_INTERVALS_SECONDS = new int[]{1, 5, 10, 60, 300, 900, 1800};
	public String tag;
	
	private Runnable callback;
	private int[] intervals;
	private DelayTimer timer;
	private EventListener retryListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			Logger.log("AutoRepeater.onRetryTick(), name="+tag);
			fireRetry();
		}
	};
	private int retryCount = 0;
	private boolean running = false;

	public AutoRepeater(Runnable callback) {
		this.callback = callback;
		timer = new DelayTimer(1000L, 1);
		timer.onTick.addListener(retryListener);
		intervals = RETRY_INTERVALS_SECONDS; 
	}
	
	public void stop() {
		timer.stop();
		timer.onTick.removeListener(retryListener);
		callback = null;
	}

	public void scheduleNextRetry() {
		long ms = getIntervalMs(retryCount);
		retryCount++;
		timer.cancel();
		timer.setDelay(ms);
		Logger.log("AutoRepeater.scheduleNextRetry(), myTimer.start(), ms=" + ms + ", name=" + tag);
		timer.start();
	}

	private long getIntervalMs(int retryCount) {
		// Example: count 0 gives 1000 ms, and count 9 gives 1800 * 1000 = 1,800,000 ms.
		long ms = intervals[intervals.length - 1] * 1000;
		if (retryCount < intervals.length) {
			ms = intervals[this.retryCount] * 1000;
		}
		return ms;
	}
	
	private void fireRetry() {
		this.callback.run();
	}

	public void reset() {
		retryCount = 0;
		timer.cancel();			
	}

	public boolean hasRetried() {
		return retryCount != 0;
	}

	public boolean isTimerRunning() {
		return timer.isRunning();
	}

	public void undoRetry() {
		if (timer.isRunning()) {
			retryCount--;
			timer.cancel();
		}
	}

	public void setRunning(boolean value) {
		if (this.running == value) return;
		this.running = value;
		// With no retry scheduled yet only the flag changes; resuming re-arms the delay for the
		// current count without counting up.
		if (retryCount == 0) return;
		if (!this.running) {
			timer.stop();
			return;
		}
		long ms = getIntervalMs(retryCount);
		Logger.log("AutoRepeater.start(), intervalMs=" + ms + ", name=" + tag);
		timer.cancel();
		timer.setDelay(ms);
		timer.start();
	}
	

	public void scheduleRetry() {
		scheduleNextRetry();
	}

	public void retry(boolean running) {
		setRunning(running);
	}
}
