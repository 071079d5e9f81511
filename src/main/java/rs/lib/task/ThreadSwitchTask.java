/*
 * Runs a target task on another thread controller and mirrors its progress, errors and outcome
 * onto this task's own thread. doStart builds the target if a factory was given, then either
 * reports an already finished target or subscribes three listeners and starts it, all on the
 * target thread. Each listener hops back to this task's thread before touching its state; the
 * error path re-dispatches a new error event here and sends the decision back to the target
 * thread. doFinish unsubscribes on the target thread and clears the target controller.
 */
package rs.lib.task;

import rs.lib.LoadError;
import rs.lib.Logger;
import rs.lib.app.ThreadController;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

public class ThreadSwitchTask extends BaseTask {
	/**
	 * Set by the first constructor, or built in doStart when a factory is given.
	 */
	private BaseTask target;
	private ThreadController targetThreadController;
	private TaskBuilder targetFactory;
	/**
	 * Progress arriving after this task has stopped running is dropped.
	 */
	private EventListener progressListener = new EventListener() {
		public void onEvent (Event e) {
			final TaskEvent te = (TaskEvent)e;
			if(myThreadController.isDisposed()) return;
			myThreadController.runOnThread(new Runnable() {
				public void run () {
					if (!myIsRunning) {
						return;
					}

					progress(te.units, te.totalUnits);
				}
			});
		}
	};
	/**
	 * Holds the target's error event open until a listener on this thread decides, then forwards
	 * that decision.
	 */
	private EventListener errorListener = new EventListener() {
		public void onEvent (Event e) {
			final TaskEvent te = (TaskEvent)e;
			if(myThreadController.isDisposed()) return;
			
			// holds back completion of the original event until this thread responds
			te.pendingCount++
			;

			// The increment above is undone by releasePending in the completion below, so the
			// target's event cannot complete before this side answers.
			myThreadController.runOnThread(new Runnable() {

				public void run () {
					// re-dispatch the error on this task's thread
					final TaskEvent e = new TaskEvent("error");
					e.setTarget(ThreadSwitchTask.this);

					// Exposes the target's error through this task while the local event is
					// handled.
					myError = target.getError();
					myErrorEvent = e;
					// Runs once the local event's dispatch is over with nothing pending; it copies
					// whether a listener here completed the event, then releases the hold.
					e.completion = new Runnable() {
						public void run () {
							final boolean isCompleted = e.isCompleted();
							target.getThreadController().runOnThread(new Runnable() {
								public void run () {
									if (isCompleted) {
										te.markCompleted();
									}
									te.releasePending();
								}
							});
						}
					};
					// Declines and retries are forwarded to the target's event (its resolver, which
					// a composite hands on to its child) on the target thread. A pending retry clears
					// this task's error first.
					e.retryCallback = new TaskEvent.RetryCallback() {
						public void onRetry (boolean isRetryPending, boolean force) {
							if (isRetryPending) {
								myError = null;
							}
							
							final boolean fisRetryPending = isRetryPending;
							target.getThreadController().runOnThread(new Runnable() {
								public void run () {
									// The same flag serves as clearError and retry; for example,
									// retry() then proceed() here gives true, clears myError, and
									// the default resolver marks a retry on the target's event.
									te.resolver.resolve(fisRetryPending, fisRetryPending);
								}
							});
						}
					};

					onErrorSignal.dispatch(e);
				}
			});
		}
	};
	private EventListener finishListener = new EventListener() {
		public void onEvent (Event e) {
			if(myThreadController.isDisposed()) return;
			myThreadController.runOnThread(new Runnable() {
				public void run () {
					if (!myIsRunning) {
						return;
					}

					// Cancellation takes precedence; otherwise the target's error chooses
					// errorFinish over done.
					if (target.isCancelled()) {
						cancel();
					}
					else {
						LoadError error = target.getError();
						if (error != null) {
							errorFinish(error);
						}
						else {
							done();
						}
					}
				}
			});
		}
	};

	public ThreadSwitchTask (BaseTask target, String name) {
		this(target);
		myName = name;
	}
	
	public ThreadSwitchTask (BaseTask target) {
		if (target == null) {
			throw new RuntimeException("target is null");
		}

		this.target = target;
		targetThreadController = target.getThreadController();
		if (targetThreadController == null) {
			Logger.logSevere("myTargetThreadController is null");
		}
	}

	/**
	 * The target is not created here; the factory runs on the controller's thread when this task
	 * starts.
	 */
	public ThreadSwitchTask (ThreadController controller, TaskBuilder factory) {
		targetThreadController = controller;
		targetFactory = factory;
		if (targetThreadController == null) {
			Logger.logSevere("myTargetThreadController is null");
		}
	}

	protected void doStart () {
		targetThreadController.runOnThread(new Runnable() {
			public void run () {
				if (targetFactory != null) {
					if (target != null) { throw new RuntimeException("myTarget is not null"); }
					target = targetFactory.build();
				}

				// A finished target raises no finish signal, so its outcome is queued here
				// directly, decided as in finishListener.
				if (target.isFinished()) {
					if(myThreadController.isDisposed()) return;
					myThreadController.queueEvent(new Runnable() {
						public void run () {
							if (!myIsRunning) {
								return;
							}

							if (target.isCancelled()) {
								cancel();
							}
							else {
								LoadError error = target.getError();
								if (error != null) {
									errorFinish(error);
								}
								else {
									done();
								}
							}
						}
					});
				}
				else {
					// Attached before start so that signals raised during start reach them.
					target.onProgressSignal.addListener(progressListener);
					target.onErrorSignal.addListener(errorListener);
					target.onFinishSignal.addListener(finishListener);
					// A target that is already running is only observed, not restarted.
					if (!target.isRunning()) {
						target.start();
					}
				}
			}
		});
	}

	protected void doCancel () {
		if (target == null) {
			// the task might be cancelled before it was started
			return;
		}

		if (targetThreadController == null) {
			Logger.analyticsAssertLabeled("ThreadSwitchTask.doCancel(), myTargetThreadController is null, skipped", "myIsFinished=" + myIsFinished + ", myThread=" + myThread + ", currentThread=" + Thread.currentThread());
		}

		targetThreadController.runOnThread(new Runnable() {
			public void run () {
				if (!target.isRunning()) {
					return;
				}

				target.cancel();
			}
		});
	}

	protected void doFinish (TaskEvent finishEvent) {
		if (targetThreadController == null) {
			throw new RuntimeException("myTargetThreadController is null, myTarget=" + target);
		}
		
		targetThreadController.queueEvent(new Runnable() {
			public void run () {
				target.onProgressSignal.removeListener(progressListener);
				target.onErrorSignal.removeListener(errorListener);
				target.onFinishSignal.removeListener(finishListener);
			}
		});
		// Cleared after queueing, so a second doFinish throws.
		targetThreadController = null;
	}

	public BaseTask getTarget () {
		return target;
	}
}
