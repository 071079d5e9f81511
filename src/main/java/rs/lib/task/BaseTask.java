/*
 * Subclasses put their work in the do* hooks. start() records the need and running state and calls
 * doStart(), and the work ends through done(), errorFinish() or cancel(). All of these meet in
 * finish(), which calls doFinish(), then onFinishCallback, then onFinishSignal. Errors go through
 * processError(), which either finishes at once or hands listeners an error event whose retry
 * callback restarts the task through retry() and doRetry(). Calls are expected on the thread the
 * task is bound to through ThreadManager, and children keep a reference to their parent until they
 * are removed or the parent is disposed.
 */
package rs.lib.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.LoadError;
import rs.lib.Logger;
import rs.lib.app.ThreadController;
import rs.lib.app.ThreadManager;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

/**
 * A task bound to the thread that constructed it. Its lifecycle is start, then exactly one finish
 * through done(), cancel() or an error, with start, progress, error, label and finish signals
 * around it.
 */
public class BaseTask {
	/**
	 * The single hook held in onFinishCallback; it gets the same event as the onFinishSignal
	 * listeners, just before them.
	 */
	public interface FinishListener {
		void onFinish(TaskEvent event);
	}

	public static final String SUCCESSIVE = "successive";
	public static final String PARALLEL = "parallel";
	protected static final String LOG_TAG = "Task";
	private static int ourUin = 0;
	public Exception constructionStack = null;
	/**
	 * When false, an error finishes the task at once and no error event is dispatched.
	 */
	public boolean userCanRetryAfterError = false;
	public boolean userCanCancel = false;
	public boolean progressable = true;
	/**
	 * Null means no error. start(), retry() and done() clear it, so isSuccess() reflects only the
	 * last run.
	 */
	protected LoadError myError;
	/**
	 * The error event being dispatched or held pending; retry() clears it.
	 */
	protected TaskEvent myErrorEvent;
	protected int myUin;
	protected String myName;
	protected String myLabel;
	protected boolean myIsRunning = false;
	protected boolean myIsCancelled = false;
	protected boolean myIsFinished = false;
	protected boolean myIsNeed = true;
	protected boolean myIsDisposed = false;
	/**
	 * The last values given to progress(); they are not checked against each other.
	 */
	protected int myUnits = 0;
	protected int myTotalUnits = 0;
	protected Thread myThread;
	protected ThreadController myThreadController;
	/**
	 * Given to error and finish events. A pending retry whose error is already cleared is skipped.
	 * Declining the retry finishes the task.
	 */
	private TaskEvent.RetryCallback myErrorRetryCallback = new TaskEvent.RetryCallback() {

		public void onRetry (boolean isRetryPending, boolean force) {
			if (isRetryPending) {
				if (myError == null) {
					Logger.log("Task.retry() skipped, task=" + BaseTask.this);
					return;
				}

				retry(force);
			}
			else {
				finish();
			}
		}
	};
	private boolean myIsInsideStart = false;
	private boolean myIsDisposePending = false;
	private long myStartMs;
	/**
	 * Null after disposal, so getChildren() then returns null.
	 */
	private List<BaseTask> myChildren;
	private BaseTask myParent;
	public Signal onErrorSignal;
	public Signal onStartSignal;
	public Signal onProgressSignal;
	public Signal onLabelChangeSignal;
	public Signal onFinishSignal;
	public FinishListener onFinishCallback;

	public BaseTask () {
		// Records the construction stack for diagnostics; the exception is never thrown.
		constructionStack = new Exception();

		myThread = Thread.currentThread();
		// The task must be created on a thread known to ThreadManager, otherwise construction
		// throws.
		myThreadController = ThreadManager.forThread(myThread);
		if (myThreadController == null) throw new IllegalStateException("ThreadController not found");

		// Each instance takes the next number from a counter shared by all tasks.
		myUin = ourUin++;
		myChildren = new ArrayList<BaseTask>();
		onErrorSignal = new Signal();
		onStartSignal = new Signal();
		onProgressSignal = new Signal();
		onLabelChangeSignal = new Signal();
		onFinishSignal = new Signal();
	}

	/**
	 * Disposes the task, cancelling it first if it is running.
	 * When called from inside start(), disposal is deferred until start() returns.
	 */

	public final void dispose () {
		// A running task is cancelled, and so finished, before it is released.
		if (myIsRunning) {
			cancel();
		}

		// Disposing from inside doStart() or a start listener is deferred; start() calls
		// disposeImpl() after it has finished its own work.
		if (myIsInsideStart) {
			myIsDisposePending = true;
			return;
		}

		disposeImpl();
	}

	/**
	 * Releases children and the parent reference; called directly by dispose()
	 * or at the end of start() when disposal was requested during start().
	 */

	private void disposeImpl () {
		// A second disposal throws only in test mode.
		if (myIsDisposed && Logger.testMode) {
			throw new RuntimeException("task is already disposed, this=" + this);
		}
		if (myIsDisposed) return;

		myIsDisposed = true;
		// Runs before the child list and the parent are dropped, so an override can still reach
		// them.
		doDispose();

		// Children are only removed from the list, not disposed, and they keep their parent
		// reference.
		myChildren.clear();
		// After disposal addChild() throws, because the child list is gone.
		myChildren = null;
		myParent = null;
	}

	protected void doDispose () {

	}

	/**
	 * Overrides must end the run through done(), errorFinish() or cancel().
	 */
	protected void doStart () {
		// override
		Logger.logSevere(LOG_TAG + ".start() not implemented.");
	}

	/**
	 * The error is stored before processError(), so getError() is already set for the error
	 * listeners and keeps isSuccess() false after the finish.
	 */
	public void errorFinish (LoadError e) {
		myError = e;
		processError(e);
	}

	protected void processError (Exception e) {
		// Without retry support the error simply finishes the task.
		if (!userCanRetryAfterError) {
			finish();
			return;
		}

		// With no error listeners the task finishes here. The completion below then sees
		// isRunning() false and does not finish a second time.
		if (!onErrorSignal.hasListeners()) finish();

		final TaskEvent errorEvent = new TaskEvent("error");
		// Runs once no listener holds the event pending.
		errorEvent.completion = new Runnable() {
			public void run () {
				// finish only if no listener completed the event and the task is still running
				if (!errorEvent.isCompleted() && isRunning()) finish();
			}
		};

		errorEvent.setTarget(this);
		errorEvent.retryCallback = myErrorRetryCallback;

		// Published before the dispatch, so listeners can fetch it through getErrorEvent().
		myErrorEvent = errorEvent;

		onErrorSignal.dispatch(errorEvent);
	}

	/**
	 * Receives the finish event before onFinishCallback and the signal; it is skipped when the
	 * task was not needed.
	 */
	protected void doFinish (TaskEvent event) {
		// override
	}

	/**
	 * Called by cancel() only while the task runs, before finish().
	 */
	protected void doCancel () {
		// override
	}

	protected void doProgress (float completeness, float totalUnits) {
		// override
	}

	protected boolean doNeed () {
		// override
		return true;
	}

	/**
	 * The restart point after an error; the override must end the new run through done() or
	 * errorFinish().
	 */
	protected void doRetry (boolean force) {
		// override
	}

	/**
	 * myIsCancelled and myIsNeed keep their values from the failed run.
	 */
	public void retry (boolean force) {
		// State is reset before doRetry() so that an override may call done() or errorFinish()
		// synchronously.
		myError = null;
		myErrorEvent = null;
		myIsRunning = true;
		myIsFinished = false;
		doRetry(force);
	}

	public boolean getNeed () {
		// While running, returns the value fixed by start(), so doNeed() is asked only once per
		// run.
		return (myIsRunning) ? myIsNeed : doNeed();
	}

	/**
	 * Example with doNeed() false: doStart() is skipped and the start event goes out while
	 * myIsRunning is true. finish() then runs with myIsInsideStart already false, so exactly one
	 * start event comes before the finish event, and doFinish() is skipped.
	 */
	public void start () {
		if (myThreadController == null && myThread != Thread.currentThread() && (!(this instanceof ThreadSwitchTask))) {
			Logger.logSevere(LOG_TAG + ".start(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread + ", this=" + this);
		}


		if (Logger.traceTasks) {
			Logger.log(LOG_TAG + ".start(), " + this);
		}

		myStartMs = System.currentTimeMillis();
		myError = null;
		myIsCancelled = false;
		// finish() rejects a task already marked finished, so a restart must clear this flag
		// first.
		if (myIsFinished) {
			myIsFinished = false;
		}
		// When the task is not needed, doStart() is skipped and the task finishes right after
		// start; doFinish() is skipped too.
		myIsNeed = getNeed();
		// Set before doStart(), so a synchronous done() passes the started check in finish().
		myIsRunning = true;

		// Lets finish() and dispose() know they are called re-entrantly from doStart() or the
		// start listeners.
		myIsInsideStart = true;
		if (myIsNeed) {
			doStart();
		}

		// If doStart() already finished synchronously, finish() has dispatched the start event, so
		// it is not sent again.
		if (myIsRunning) {
			TaskEvent startEvent = new TaskEvent("start");
			startEvent.setTarget(this);
			onStartSignal.dispatch(startEvent);
		}
		myIsInsideStart = false;

		if (!myIsNeed) {
			finish();
		}


		// Deferred disposal comes last, after the start event and any finish above.
		if (myIsDisposePending) {
			disposeImpl();
		}
	}

	/**
	 * No range check is made: units above totalUnits are stored and dispatched as given.
	 */
	public void progress (int units, int totalUnits) {
		myUnits = units;
		myTotalUnits = totalUnits;
		// The int units are passed to doProgress() as floats.
		doProgress(units, totalUnits);
		TaskEvent event = new TaskEvent("progress");

		event.setTarget(this);
		event.units = units;
		event.totalUnits = totalUnits;
		onProgressSignal.dispatch(event);
	}

	public void cancel () {
		Thread currentThread = Thread.currentThread();
		// The thread check is skipped once the owning controller is disposed.
		if (myThread != currentThread && !getThreadController().isDisposed()) {
			Logger.failWith(LOG_TAG + ".cancel(), wrong thread, current=" + currentThread + ", myThread=" + myThread + ", this=" + this);
		}

		myIsCancelled = true;
		// Cancelling a task that is not running only sets the flag, and start() clears it again.
		if (!myIsRunning) {
			return;
		}
		// doCancel() runs while isRunning() is still true. finish() then sends the finish event
		// with isCancelled() true, so isSuccess() is false.
		doCancel();
		finish();
	}

	public void done () {
		// Clearing the error makes isSuccess() true after this finish.
		myError = null;

		if (myIsFinished) {
			Logger.failWith(LOG_TAG + ".done() skipped because of myIsFinished==true, task=" + this);
			return;
		}

		// This is reported but not stopped; the task still finishes.
		if (isCancelled()) {
			Logger.failWith(LOG_TAG + ".done(), unexpected call, the task is already cancelled, task: " + this.toString());
		}

		finish();
	}

	protected void finish () {
		// Listeners always see a start event before finish, even when the task finishes inside
		// start().
		if (myIsInsideStart) {
			TaskEvent startEvent = new TaskEvent("start");
			startEvent.setTarget(this);
			onStartSignal.dispatch(startEvent);
		}

		if (myIsFinished) {
			Logger.failWith(LOG_TAG + ".finish(), already finished, name=" + getName());
			return;
		}

		// Set before the started check, so even a rejected call leaves the task marked finished.
		myIsFinished = true;

		if (!myIsRunning && !myIsCancelled) {
			Logger.failWith(LOG_TAG + ".finish(), Task has not been started or started for the second time, name=" + getName());
			return;
		}

		// Cleared before doFinish() and the listeners, so inside them the task already reports
		// isRunning() false and can be started or retried again.
		myIsRunning = false;
		TaskEvent finishEvent = new TaskEvent("finish");
		finishEvent.setTarget(this);
		// Lets finish listeners retry or decline through the same callback as error listeners.
		finishEvent.retryCallback = myErrorRetryCallback;

		if (myIsNeed) {
			doFinish(finishEvent);
		}

		if (Logger.traceTasks) {
			Logger.log(LOG_TAG + ".finish() " + this + ", time=" + (System.currentTimeMillis() - getStartMs()));
		}

		if (onFinishCallback != null) {
			onFinishCallback.onFinish(finishEvent);
		}

		onFinishSignal.dispatch(finishEvent);
	}

	protected void log (String message, Object... args) {
	}

	/**
	 * Re-dispatches a child's error event as this task's own. The child's event stays pending
	 * until this task's error event completes, and a retry or decline on this event is forwarded
	 * to the child's retry callback.
	 */
	protected void retranslateOnError (final TaskEvent sourceEvent) {
		// Keeps the child's error event from completing until this task's own error event
		// completes.
		sourceEvent.pendingCount++;

		final TaskEvent e = new TaskEvent("error");

		// The child's error becomes this task's error.
		myError = sourceEvent.getTask().getError();

		myErrorEvent = e;

		e.setTarget(this);
		e.retryCallback = new TaskEvent.RetryCallback() {

			public void onRetry (boolean isRetryPending, boolean force) {
				sourceEvent.retryCallback.onRetry(isRetryPending, force);
			}
		};
		// When this task's error event completes, the child's event is marked completed too.
		// Either way one pending hold is released, matching the increment above.
		e.completion = new Runnable() {

			public void run () {
				if (e.isCompleted()) {
					sourceEvent.markCompleted();
				}
				sourceEvent.releasePending();
			}
		};

		onErrorSignal.dispatch(e);
	}

	public void setName (String value) {
		myName = value;
	}

	public boolean hasName () {
		return (myName != null);
	}

	public String getName () {
		return myName;
	}

	public void setLabel (String value) {
		// Reference comparison: an equal but distinct string still dispatches labelChange.
		if (myLabel == value) {
			return;
		}

		myLabel = value;
		TaskEvent e = new TaskEvent("labelChange");
		e.setTarget(this);
		onLabelChangeSignal.dispatch(e);
	}

	public String getLabel () {
		return myLabel;
	}

	public int getUin () {
		return myUin;
	}

	public boolean isStarted () {
		// Stays true after finish; only isRunning() turns false.
		return (myIsRunning || myIsFinished);
	}

	public boolean isRunning () {
		return myIsRunning;
	}

	public boolean isFinished () {
		return myIsFinished;
	}

	public boolean isCancelled () {
		return myIsCancelled;
	}

	public boolean isSuccess () {
		// A task that finished by cancel or with an error is not a success.
		return isFinished() && getError() == null && !isCancelled();
	}

	public int getUnits () {
		return myUnits;
	}

	public int getTotalUnits () {
		return myTotalUnits;
	}

	public LoadError getError () {
		return myError;
	}

	public TaskEvent getErrorEvent () {
		return myErrorEvent;
	}

	public void addChild (BaseTask task) {
		if (myChildren == null) {
			throw new RuntimeException("myChildren is null, this=" + this + ", name=" + getName());
		}

		myChildren.add(task);
		// The task is not removed from any previous parent.
		task.myParent = this
		;
	}

	/**
	 * A null task is ignored. A task missing from the list is reported, yet its parent link is
	 * still cleared.
	 */
	public void removeChild (BaseTask task) {
		if (task == null) {
			return;
		}

		boolean removed = myChildren.remove(task);
		if (!removed) {
			Logger.failWith("child not found, parent=" + this + ", child=" + task);
		}

		task.myParent = null;
	}

	/**
	 * Rebinds the task to another thread's controller, and cancel() then checks calls against the
	 * new thread. Throws when ThreadManager does not know that thread.
	 */
	protected void setThread (Thread thread) {
		myThread = thread;
		myThreadController = ThreadManager.forThread(myThread);
		if (myThreadController == null) throw new IllegalStateException("ThreadController not found");
	}

	public ThreadController getThreadController () {
		return myThreadController;
	}

	public BaseTask getParent () {
		return myParent;
	}

	public List<BaseTask> getChildren () {
		return myChildren;
	}

	public long getStartMs () {
		return myStartMs;
	}

	public static void onTaskFinish (final BaseTask task, final Runnable callback) {
		// Already finished: the callback runs synchronously and no listener is added.
		if (task.isFinished()) {
			callback.run();
			return;
		}

		task.onFinishSignal.addListener(new EventListener(){
			public void onEvent (Event e) {
				((TaskEvent) e).getTask().onFinishSignal.removeListener(this);
				callback.run();
			}
		});
	}

	public String toString () {
		String result = getName();
		if (result != null) {
			return result;
		}

		// Unnamed tasks print as "Task".
		return LOG_TAG;
	}
}
