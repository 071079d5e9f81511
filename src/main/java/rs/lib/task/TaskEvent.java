package rs.lib.task;

import rs.lib.Logger;
import rs.lib.event.Event;

public class TaskEvent extends Event {
	public interface RetryCallback {
		void onRetry(boolean isRetryPending, boolean force);
	}

	public int units = 0;
	public int totalUnits = 0;
	public int pendingCount = 0;
	public RetryCallback retryCallback = null;
	public Runnable completion;
	private boolean completed = false;
	private Object target;

	public Object clone () {
		return copyEvent();
	}

	public TaskEvent (String type) {
		super(type);
	}

	public Event copyEvent () {
		// Only type, units, totalUnits and retryCallback are copied; target, completion,
		// pendingCount and the completed flag are not.
		TaskEvent e = new TaskEvent(this.getType());
		if (units != 0) {
			e.units = units;
		}
		if (totalUnits != 0) {
			e.totalUnits = totalUnits;
		}
		if (retryCallback != null) {
			e.retryCallback = retryCallback;
		}

		return e;
	}

	public FinishCallbacks getTask () {
		return (FinishCallbacks)this.getTarget();
	}

	public void markCompleted () {
		completed = true;
	}

	public boolean isCompleted () {
		return completed;
	}

	public void setTarget (Object value) {
		target = value;
	}

	public Object getTarget () {
		// Falls back to the base target when none was set here.
		return (target == null) ? super.getTarget() : target;
	}

	public void releasePending () {
		pendingCount--;
		if (pendingCount < 0) {
			Logger.logWarning("this.pendingAsyncResponseCount=" + pendingCount);
		}

		// The last release after dispatch runs the completion. A count below zero is only warned
		// about.
		if (myIsDispatched && pendingCount == 0 && completion != null) {
			completion.run();
		}
	}

	protected void doDispatchComplete() {
		if (completion == null) {
			return;
		}

		// While holds remain, the completion waits for releasePending().
		if (pendingCount == 0 ) {
			completion.run();
		} 
	}

}
