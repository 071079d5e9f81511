/*
 * On start the timer runs. When it ticks, onTimer subscribes to the target and starts it unless it
 * already runs. The target's outcome then becomes this task's outcome: cancel, error or done.
 */
package rs.lib.task;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;

/**
 * Waits for the delay, then runs the target and finishes as the target finishes.
 */
public class DelayTask extends BaseTask {
	private final DelayTimer myTimer;
	private final BaseTask myTarget;

	private EventListener onTimer = new EventListener() {
		public void onEvent(Event e) {
			// Subscribed before start(), so a target that finishes synchronously is still seen.
			myTarget.onErrorSignal.addListener(onTargetError);
			myTarget.onFinishSignal.addListener(onTargetFinish);
			if (!myTarget.isRunning()) myTarget.start();
		}
	};

	/**
	 * The target's error finishes this task; whether the target finishes or waits for a retry is
	 * left to its other listeners.
	 */
	private EventListener onTargetError = new EventListener() {
		public void onEvent(Event e) {
			errorFinish(myTarget.getError());
		}
	};

	private EventListener onTargetFinish = new EventListener() {
		public void onEvent(Event e) {
			if (myTarget.isCancelled()) cancel();
			else if (myTarget.getError() != null) errorFinish(myTarget.getError());
			else done();
		}
	};

	public DelayTask(long delay, BaseTask target) {
		myTarget = target;
		myTimer = new DelayTimer(delay, 1);
		myTimer.onTick.addListener(onTimer);
	}

	protected void doStart() {
		myTimer.start();
	}

	/**
	 * Unsubscribes, so later target events cannot finish this task again. The target is cancelled
	 * only when this task was cancelled.
	 */
	protected void doFinish(TaskEvent e) {
		myTimer.stop();
		myTarget.onErrorSignal.removeListener(onTargetError);
		myTarget.onFinishSignal.removeListener(onTargetFinish);
		if (isCancelled() && myTarget.isRunning()) myTarget.cancel();
	}
}
