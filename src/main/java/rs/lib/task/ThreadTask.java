package rs.lib.task;

import android.support.annotation.CallSuper;
import android.support.annotation.WorkerThread;

/**
 * Simple base class for task executing something that require
 * blocking the thread it is executed in
 * 
 */
public abstract class ThreadTask<T> extends BaseTask {
	
	private T myResult;
	
	public Runnable onExecute = new Runnable() {
		public void run () {
			doRun();
			// finish on the task's own thread
			myThreadController.queueEvent(new Runnable() {
				public void run () {
					done();
				}
			});
		}
	};
	
	@WorkerThread
	protected abstract void doRun ();
	
	@CallSuper
	protected void doStart() {
		Thread thread = new Thread(onExecute, "ThreadTask thread");
		thread.start();
	}
	
	public T getResult() {
		return myResult;
	}
	
	public void setResult(T result) {
		myResult = result;
	}
	
}
