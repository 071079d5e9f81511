package rs.lib.task;

import rs.lib.Logger;
import rs.lib.event.Event;

public class TaskEvent extends Event {
	public interface RetryCallback {
		void onRetry(boolean isRetryPending, boolean force);
	}

	public interface ErrorResolver {
		void resolve(boolean clearError, boolean retry);
	}

	public interface ErrorAction {
		void retry(boolean isRetryPending, boolean force);
	}

	public int units = 0;
	public int totalUnits = 0;
	public int pendingCount = 0;
	public RetryCallback retryCallback = null;
	public Runnable completion;
	private boolean completed = false;
	private boolean retryPending = false;
	public int errorCount = 0;
	/**
	 * Run by proceed() instead of the retry callback, when set (a composite forwards to its child).
	 */
	public Runnable retryAction;
	/**
	 * Retries or declines through the retry callback; the same action under the names callers use.
	 */
	public final ErrorAction errorAction = new ErrorAction() {
		public void retry (boolean isRetryPending, boolean force) {
			if (retryCallback != null) retryCallback.onRetry(isRetryPending, force);
		}
	}, errorHandler = errorAction, retryHandler = errorAction;
	/**
	 * By default a retry is marked and the decision is passed on; the error is left to the task.
	 */
	public ErrorResolver resolver = new ErrorResolver() {
		public void resolve (boolean clearError, boolean retry) {
			if (retry) retry();
			proceed();
		}
	};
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

	public BaseTask getTask () {
		return (BaseTask)this.getTarget();
	}

	public void markCompleted () {
		completed = true;
	}

	public boolean isCompleted () {
		return completed;
	}

	/**
	 * The listener takes the event over, so the task does not finish on its own after dispatch.
	 */
	public void consume () {
		markCompleted();
	}

	public void retry () {
		retryPending = true;
	}

	public boolean isRetry () {
		return retryPending;
	}

	/**
	 * Ends the handling of the error: retries when retry() was called, otherwise declines.
	 */
	public void proceed () {
		markCompleted();
		if (retryAction != null) {
			retryAction.run();
			return;
		}
		if (retryCallback != null) retryCallback.onRetry(retryPending, false);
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
