/*
 * Runs a target task but finishes as soon as either the target finishes or a one-shot timer fires.
 * Progress is mirrored, errors go to retranslateOnError, and the target's outcome becomes this
 * task's; a timeout ends with done() and no error.
 */
package rs.lib.task;

import rs.lib.LoadError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;

public class TimeoutTask extends BaseTask {
	private DelayTimer timer;
	private final BaseTask target;
	
	private EventListener progressListener = new EventListener() {
		public void onEvent (Event e) {
			progress(target.getUnits(), target.getTotalUnits());
		}
	};
	private EventListener errorListener = new EventListener() {
		public void onEvent (Event e) {
			final TaskEvent event = (TaskEvent)e;
			retranslateOnError(event);
		}
	};
	
	
	private EventListener finishListener = new EventListener() {
		public void onEvent (Event e) {
			// A cancelled target is ignored here, so this task then ends when its timer fires.
			if (target.isCancelled()) {
				return;
			}

			LoadError error = target.getError();
			if (error != null) {
				errorFinish(error);
			}
			else {
				done();
			}
		}
	};
	
	private EventListener timerListener = new EventListener() {
		public void onEvent (Event e) {
			// on timeout, finish without an error
			myError = null;
			myErrorEvent = null;
			done();
		}
	};
	
	
	public TimeoutTask (long delay, BaseTask target) {
		timer = new DelayTimer(delay, 1);
		timer.onTick.addListener(timerListener);
		this.target = target;
	}
	
	protected void doStart () {
		target.onErrorSignal.addListener(errorListener);
		target.onFinishSignal.addListener(finishListener);
		target.onProgressSignal.addListener(progressListener);
		
		if (!target.isRunning()) {
			target.start();
		}
		
		timer.start();
	}
	
	/**
	 * Runs on every finish; the target is cancelled only when this task itself was cancelled, so a
	 * timeout does not cancel it here.
	 */
	protected void doFinish (TaskEvent finishEvent) {
		timer.stop();
		timer.onTick.removeListener(timerListener);
		
		target.onErrorSignal.removeListener(errorListener);
		target.onFinishSignal.removeListener(finishListener);
		target.onProgressSignal.removeListener(progressListener);
		
		if (isCancelled()) {
			target.cancel();
		}
	}

}
