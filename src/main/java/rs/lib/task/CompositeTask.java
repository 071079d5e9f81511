package rs.lib.task;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.app.ThreadController;
import rs.lib.app.ThreadManager;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.DelayTimer;
import rs.lib.util.TextUtil;

/**
 * Compounds any number of tasks, run in parallel (pool) or one after another (queue)
 */
public class CompositeTask extends Task {
	public static boolean DEBUG_ALL_SUCCESSIVE = false;
	
	private static final boolean DEBUG_ASYNC_SWITCH = true;
	private DelayTimer myDebugChildTrackTimer;
	
	private List<BaseTask> myStartQueue;

	
	// ============= properties ===============
	
	/**
	 * The flag indicates that the task is active again after having finished 
	 * Set at true before you add new task, it will be started on adding immediately 
	 */
	private boolean myIsWatcher = false;
	
	/**
	 * Set while doInit() runs, the tasks added meanwhile are not started in addToPool()
	 */
	private boolean myIsInitializing = false;
	
	// ============ internal vars =============
	/**
	 * The counter of finished tasks
	 */
	private int myFinishedTaskCount = 0;
	
	/**
	 * The flag indicating if the debug child tracking is active
	 */
	private boolean myIsDebugChildTracking = false;
	
	/**
	 * The pool of tasks running simultaneously
	 * Contains all the tasks FROM START to finish
	 * Also contains the tasks added before STARTUP
	 */
	private List<BaseTask> myPool = new ArrayList<BaseTask>();
	
	/**
	 * The queue of current sequence of tasks running one after another
	 * The tasks are added there only if pool is not empty at the moment
	 */
	private List<BaseTask> myQueue = new ArrayList<BaseTask>(); 
	/**
	 * Per-child options keyed by the child's uin; currently holds only the "skipError" flag, read
	 * when the child errors or finishes.
	 */
	private SparseArray<Map<String, String>> myTaskDataMap = new SparseArray<Map<String, String> >();


	public Signal onNewTaskSignal = new Signal();
	
	protected void doDispose () {
		myPool.clear();
		myPool = null;
		
		myQueue.clear();
		myQueue = null;
		
		myTaskDataMap.clear();
		myTaskDataMap = null;
		
		super.doDispose();
	}

	/**
	 * The task is needed when it is needed itself or
	 * it contains child tasks in the pool or in the queue
	 */
	protected boolean doNeed () {
		return myIsNeed || myPool.size() != 0 || myQueue.size() != 0; 
	}
	
	/**
	 * Called on start before the pool tasks are started,
	 * override to add children or to prepare the data they depend on
	 */
	protected void doInit () {}
	
	
	
	/**
	 * Starts the pool children one per deferred step on the current thread, so a long pool does
	 * not start everything in a single call. Each step stops as soon as this task has finished,
	 * because a child may finish it synchronously from start().
	 */
	private Runnable processStartQueue = new Runnable () {
		public void run () {
			// nothing in the queue, everything was already started
			if (myStartQueue.size() == 0) return;
			
			BaseTask item = myStartQueue.remove(0);
			
			// start the item unless it is already running or finished
			boolean startItem = !(myIsWatcher || item.isRunning() || item.isFinished());
			if (startItem) startPoolTask(item);
			if (myIsFinished) return;
			
			// the start queue is empty, validate the pool
			if (myStartQueue.size() == 0) {
				validatePool();
				return;
			}
			if (myIsFinished) return;
			
			// the next item is started later on the current thread
			ThreadController tc = ThreadManager.current();
			// Without a current thread controller the remaining items are never started.
			if (tc == null) return;
			tc.getDeferrer().post(processStartQueue);
		}
	};
	
	protected void doStart () {
		
		if (myIsDisposed) Logger.logNonFatalDetail("CompositeTask.doStart(), Task is already disposed", "this=" + this + ", name=" + myName + ", log...\n" + Logger.getLogBuffer());
		if (myPool == null) throw new RuntimeException("Task is already disposed 2, this=" + this + ", name=" + myName);
		
		// Children added by doInit() go into the pool without being started; they are started
		// below through the start queue together with the rest of the pool.
		myIsInitializing = true;
		doInit();
		myIsInitializing = false;
		
		// the task might have been finished during the initialization
		if (myIsFinished) return;
		
		myFinishedTaskCount = 0;
		updateProgress();
		updateLabel();
		if (myIsFinished) return;
		
		// No children at all: the task finishes at once instead of waiting for child signals that
		// will never come.
		if (myPool.size() == 0 && myQueue.size() == 0) {
			done();
			return;
		}
		
		// the pool tasks are started one by one by processStartQueue
		myStartQueue = new ArrayList<BaseTask>(myPool.size());
		// A copy is taken because starting a child can change myPool (a finishing child is removed
		// from it).
		for (int i = 0; i < myPool.size(); i++) myStartQueue.add(i, myPool.get(i));

		processStartQueue.run();
	}
	
	protected void doFinish (TaskEvent taskEvent) {
		// The pool and queue are only touched on the owning thread; the check is skipped when the
		// controller is gone, since finishing can then come from elsewhere.
		if (myThread != Thread.currentThread() && !myThreadController.isDisposed()) {
			Logger.failWith("CompositeTask.doFinish(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread + ", this=" + this + ", name=" + getName());
		}
		// cancel the unfinished tasks when finishing with error or cancelled
		if (myPool.size() != 0) {
			if (myError != null || isCancelled()) {
				// The field is swapped for a fresh list before cancelling, so onChildFinish
				// callbacks fired by cancel() do not find the child and do not modify the list
				// being iterated.
				List<BaseTask> pool = myPool;
				myPool = new ArrayList<BaseTask>();
				for (BaseTask task : pool) {
					removeActiveTaskListeners(task);
					task.cancel();
				}
			}
			else Logger.logSevere("CompositeTask.doFinish(), successfull finishing with running tasks");
			
			if (myPool.size() != 0) Logger.logSevere("CompositeTask.myPool.size() is not empty");
			
			myQueue = new ArrayList<BaseTask>();
		}
		
		updateProgress();
	}
	
	protected void doCancel () {
		if (myPool.size() != 0) {
			// Same swap as in doFinish(): cancelled children must not be found in the pool when
			// they report finishing.
			List<BaseTask> pool = myPool;
			myPool = new ArrayList<BaseTask>();
			for (BaseTask task : pool) {
				removeActiveTaskListeners(task);
				task.cancel();
			}
		}
		
		myQueue = new ArrayList<BaseTask>();
		
	}

	
	public void add (BaseTask task) {
		add(task, false);
	}
	
	public void add (BaseTask task, boolean skipError) {
		add(task, skipError, "parallel");
	}
	
	/**
	 * Adds the task on the thread of the thread controller
	 */
	public void add (BaseTask task, final boolean skipError, String mode_) {
		final String mode = mode_;
		
		myThreadController.runOnThread(new Runnable() {
			public void run () {
				// The add is deferred to the controller thread, so a task disposed in between is
				// silently ignored.
				if (myIsDisposed) return;
				addThreadSafe(task, skipError, mode);
			}
		});
		
		
	}
	
	private void addThreadSafe (BaseTask task , boolean skipError, String mode_) {
		String mode = mode_; 
		if (DEBUG_ALL_SUCCESSIVE) mode = "successive";
		
		if (task == null) {
			Logger.failWith("CompositeTask.add(), task missing, task");
			return;
		}
		
		// A finished task is dropped without being recorded as a child.
		if (task.isFinished()) return;
		if (mode == null) mode = "successive";
		// Modes are compared by reference, so only the literal constants "successive" and
		// "parallel" (or null, meaning successive) are accepted.
		if (!(mode == "successive" || mode == "parallel")) {
			Logger.logSevere("CompositeTask.add(), unexpected mode: \"" + mode + "\", task is not added.");
			return;
		}
		addChild(task);
		
		Map<String, String> taskData = new HashMap<String, String>();
		if (skipError) taskData.put("skipError", "skipError");
		myTaskDataMap.put(task.getUin(), taskData);
		
		// if task to be added right now, then add it
		if (task.isRunning() || "parallel".equals(mode)) {
			if (myPool.indexOf(task) != -1) Logger.logSevere("CompositeTask.add(), task is added to the pool for the second time, task=" + task + ", this=" + this);
			addToPool(task);
		} else if (mode == "successive") {
			// Successive with an empty pool: the task starts right away; otherwise it waits until
			// the pool drains completely.
			if (myPool.size() == 0) addToPool(task);
			else myQueue.add(task);
		}
		
		updateProgress();
		updateLabel();
		
		// A watcher that has finished is restarted by adding a new child.
		if (myIsWatcher && !myIsRunning) start();
		
		// Adding the first task to an empty pool cannot finish this task here, because the pool is
		// then non-empty.
		validatePool();
	}
	
	public void remove (BaseTask task) {
		if (myIsDisposed) {
			throw new RuntimeException("the task is disposed, task=" + this);
		}
		
		removeChild(task);
		myTaskDataMap.remove(task.getUin());
		if (myPool.remove(task)) removeActiveTaskListeners(task);
		myQueue.remove(task);
		
		if (myPool.contains(task)) Logger.logSevere("Pool contains task, this=" + this + ", task=" + task);
		if (myQueue.contains(task)) Logger.logSevere("Queue contains task, this=" + this + ", task=" + task);
	}
	
	private void addToPool (final BaseTask task) {
		if (myIsDebugChildTracking) Logger.log("addToPool(), task=" + task + ", this=" + this);
		
		// A finished child would never send a finish signal, so adding it would keep the pool
		// non-empty forever.
		if (task.isFinished()) {
			// composite task can be restarted and its children can be already finished
			// or it can restart itself by doFinish
			Logger.failWith("task is finished: " + task + ", skipped");
			return;
		}
		if (myThread != Thread.currentThread()) {
			Logger.logSevere("CompositeTask.addToPool(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread + ", this=" + this);
		}
		myPool.add(task);
		addActiveTaskListeners(task);
		// Children are started only while this task runs, not during doInit(), and never in
		// watcher mode.
		boolean startTask = myIsRunning && !(myIsWatcher || task.isRunning() || myIsInitializing);
		if (startTask) startPoolTask(task);
		
		updateProgress();
	}
	
	/**
	 *  Start a pool task and dispatch a "newTask" signal if task was actually started
	 */
	private void startPoolTask (BaseTask task) {
		task.start();
		// "newTask" is dispatched only when start() actually left the child running; a child that
		// finishes synchronously is not announced.
		if (!task.isRunning()) return;
		
		final NewTaskEvent newTaskEvent = new NewTaskEvent(task);
		onNewTaskSignal.dispatch(newTaskEvent);
	}
	
	private void updateProgress () {
		if (myPool.size() == 0) {
			progress(0, 0);
			return;
		}
		int units = 0;
	    int totalUnits = 0;
		
	    for (BaseTask task: myPool) {
	        // Children with NaN units or a zero total do not count, so e.g. children at 3/10 and
	        // 0/0 report 3/10 overall.
	        float taskUnits = task.getUnits();
	        if (Float.isNaN(taskUnits)) continue;
	        if (task.getTotalUnits() == 0) continue;
	        units += task.getUnits();
	        totalUnits += task.getTotalUnits();
	    }
	    progress(units, totalUnits);
	}
	
	private void updateLabel () {
		if (myPool.size() == 0) {
			 setLabel(null);
			 return;
		}
		 
		// The label is taken from the first pool child that has one; when none has one the
		// previous label stays.
		for (BaseTask task: myPool) {
			String label = task.getLabel();
			if (label != null) {
				setLabel(label);
				break;
			}
		}
	}
	
	private void validatePool () {
		
		if (myThread != Thread.currentThread()) {
			Logger.logSevere("CompositeTask.validatePool(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread + ", this=" + this);
		}
		
		if (myPool == null) {
			 throw new RuntimeException("myPool is null, this=" + this);
		}
		
		// if there is at least one item in the pool, then everything is ok
		if (myPool.size() != 0) return;
		
		// the pool is empty, take the next unfinished task from the queue
		BaseTask queuedTask = null;
		// Finished tasks left in the queue are discarded until an unfinished one is found; an
		// empty result finishes this task.
		while (myQueue.size() != 0) {
			queuedTask = myQueue.remove(0);
			if (!queuedTask.isFinished()) break;
			remove(queuedTask);
			queuedTask = null;
		}
		
		if (queuedTask == null) {
			// there are no pool or queue items, so send this task done notification
			if (myIsFinished) return;
			done();
			return;
		}
		if (myPool.indexOf(queuedTask) != - 1) Logger.logSevere("CompositeTask, task is added to the pool for the second time");
		addToPool(queuedTask);
	}
	
	private EventListener onChildStart = new EventListener() {
		public void onEvent(Event event) {
			BaseTask task = ((TaskEvent)event).getTask();
			if (myPool.indexOf(task) == -1) Logger.failWith("Task started, but it does not belong to myPool");
		}
	};
	
	private EventListener onChildProgress = new EventListener() {
		public void onEvent(Event event) {
			// Outside test mode, progress from children of a composite whose controller is
			// disposed is dropped.
			if (!Logger.testMode && myThreadController.isDisposed()) return;
			myThreadController.runOnThread(new Runnable() {
				public void run () {
					if (myIsDisposed) {
						Logger.failWith("CompositeTask.onChildProgress(), task has been disposed already");
						return;
					}
					updateProgress();
				}
			});
		}
	};
	
	private EventListener onChildLabelChange = new EventListener() {
		public void onEvent(Event event) {
			myThreadController.runOnThread(new Runnable () {
				public void run () {
					updateLabel();
				}
			});
		}
	};
	
	private EventListener onChildError = new EventListener() {
		public void onEvent(Event event) {
			final TaskEvent errorEvent = (TaskEvent)event;
			final BaseTask child = errorEvent.getTask();
			int uin = child.getUin();
			
			Map<String, String> data = myTaskDataMap.get(uin);
			if (data == null) Logger.logSevere("CompositeTask.onChildError(), data is null, task=" + child);
			
			// A skipError child's error is not forwarded; onChildFinish then treats its finish as
			// a normal one.
			if (child.getError() != null && data.containsKey("skipError")) return;
			
			errorEvent.errorCount++;
			// holds back completion of the child's event until this task's event completes, so a
			// child whose error is taken over waits for the retry instead of finishing
			errorEvent.pendingCount++;

			myThreadController.runOnThread(new Runnable() {
				public void run () {
					TaskEvent taskEvent = new TaskEvent("error");
					taskEvent.setTarget(CompositeTask.this);
					// The child's error becomes this task's error, and the retry and resolve
					// decisions are passed back to the child's event on the child's own thread.
					myError = child.getError();
					myErrorEvent = taskEvent;
					taskEvent.retryAction = new Runnable() {
						public void run() {
							final boolean retry = taskEvent.isRetry(); 
							child.getThreadController().runOnThread(new Runnable() {
								public void run() {
									if (retry) errorEvent.retry();
									errorEvent.proceed();
								}
							});
						}
					};

					taskEvent.resolver = new TaskEvent.ErrorResolver() {
						public void resolve(final boolean clearError, final boolean retry) {
							// Clearing happens here on the composite's thread before the child is
							// told, so this task can finish without the error.
							if (clearError) myError = null;
							child.getThreadController().runOnThread(new Runnable() {
								public void run() {
									errorEvent.resolver.resolve(clearError, retry);
								}
							});
						}
					};

					// Marking and releasing the child's event happen on the child's thread.
					taskEvent.completion = new Runnable() {
						public void run() {
							final boolean completed = taskEvent.isCompleted();
							child.getThreadController().runOnThread(new Runnable() {
								public void run() {
									if (completed) errorEvent.markCompleted();
									errorEvent.releasePending();
								}
							});
						}
					};

					onErrorSignal.dispatch(taskEvent);
				}
			});
		}
	};
	
	/**
	 * When a child task is finished, remove it from the pool and validate the pool,
	 * which adds the next awaiting task
	 */
	private EventListener onChildFinish = new EventListener() {
		public void onEvent(Event event) {
			final BaseTask task = ((TaskEvent)event).getTask();
			
			Runnable f = new Runnable () {
				public void run () {
					removeActiveTaskListeners(task);

					// Watchers keep no finished children, so the child list does not grow across
					// many additions.
					if (myIsWatcher) removeChild(task);

					if (myIsDisposed) {
						Logger.failWith("CompositeTask.onChildFinish(), task has been disposed already");
						return;
					}

					int uin = task.getUin();
					Map<String, String> data = myTaskDataMap.get(uin);
					myTaskDataMap.remove(uin);

					// reposition the pool
					int index = myPool.indexOf(task);

					// A missing entry means the pool was swapped by cancel or finish; the late
					// finish signal is then ignored.
					if (index == -1) {
						// has no sense reporting a failure if the composite task itself has been canceled 
						// but its children still report they finished after they had been canceled
						if (!myIsFinished) Logger.failWith("CompositeTask.onChildFinish(), task not found in pool, task.name=" + task.getName() + ", this.name=" + getName() + ", this.cancelled=" + myIsCancelled + ", this.disposed=" + myIsDisposed);
						return;
					} 
					myPool.remove(index);

					myFinishedTaskCount++;

					// After a cancel the pool is not revalidated, so no queued task is started.
					if (myIsCancelled) return;

					// An unskipped child error finishes this task with that error instead of
					// moving on to the next queued task, and with the child's error event when
					// this task has none left (a retry cleared it).
					if (task.getError() != null && !data.containsKey("skipError")) {
						if (myErrorEvent == null) myErrorEvent = task.getErrorEvent();
						errorFinish(task.getError());
						return;
					}

					validatePool();
				}
			};
			
			if (myThread == Thread.currentThread()) {
				f.run();
			} else {
				boolean queueing = myIsWatcher;

				// Without a live controller the finish cannot be delivered on the owning thread,
				// so the whole composite is cancelled instead.
				if (myThreadController.isDisposed()) {
					cancel();
				} else {
					myThreadController.queueEvent(f);
				}
			}
		}
	};
	
	
	private EventListener tickChildTracking = new EventListener() {
		public void onEvent(Event e) {
			 
			Logger.log("CompositeTask: " + CompositeTask.this + ", pool..." );
			for (BaseTask child:myPool) {
				Logger.log("child=" + child + ", finished=" + child.isFinished());
			}
		}
	};
	
	private void addActiveTaskListeners (BaseTask task) {
		task.onStartSignal.addListener(onChildStart);
		task.onProgressSignal.addListener(onChildProgress);
		task.onLabelChangeSignal.addListener(onChildLabelChange);
		task.onErrorSignal.addListener(onChildError);
		task.onFinishSignal.addListener(onChildFinish);
	}
	
	private void removeActiveTaskListeners (BaseTask task) {
		task.onStartSignal.removeListener(onChildStart);
		task.onProgressSignal.removeListener(onChildProgress);
		task.onLabelChangeSignal.removeListener(onChildLabelChange);
		task.onErrorSignal.removeListener(onChildError);
		task.onFinishSignal.removeListener(onChildFinish);
	}
	
	public void setWatcher (boolean watcher) {
		myIsWatcher = watcher;
	}
	
	/**
	 * @param enable True to activate child debug tracking
	 */
	public void setDebugChildTracking (boolean enable) {
		if (myIsDebugChildTracking == enable) return;
		myIsDebugChildTracking = enable;
		// The timer is created once and never stopped; turning tracking off only silences the
		// addToPool() logging, while the two-second pool dump keeps running.
		if (myDebugChildTrackTimer == null) {
			myDebugChildTrackTimer = new DelayTimer(2000L);
 			myDebugChildTrackTimer.onTick.addListener(tickChildTracking);
			myDebugChildTrackTimer.start();
			
		}
	}
	
	public String toString () {
		String s = "CompositeTask, name=" + myName;
		if (myPool == null) {
			s += ", disposed";
			return s;
		}
		if (myPool.size() == 0) {
			s += ", no children";
			return s;
		}
		String txt;
		for (BaseTask child:myPool) {
			txt = "\nchild=" + child.toString() + ", running=" + child.isRunning();   
			s += TextUtil.indent(txt);
		}
		return s;
	}
	
}
