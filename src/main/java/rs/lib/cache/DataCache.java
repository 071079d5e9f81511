/*
 * setData and getData hold the value. invalidate() sets a flag and queues the validate Runnable on
 * the current thread's controller; that Runnable clears the flag and calls doValidate().
 */
package rs.lib.cache;

import rs.lib.app.ThreadManager;

/**
 * Holds the data of a cache; after invalidate() it is validated once, later on the same thread.
 */
public class DataCache<T> {
	private T myData;
	private boolean myIsInvalid = false;

	private Runnable validate = new Runnable() {
		public void run() {
			// The flag is cleared before doValidate(), so a doValidate that invalidates again
			// queues a new pass instead of being ignored.
			myIsInvalid = false;
			doValidate();
		}
	};

	public DataCache(T data) {
		myData = data;
	}

	public T getData() {
		return myData;
	}

	public void setData(T data) {
		myData = data;
	}

	/**
	 * Schedules one validation on the current thread; calls before it runs are joined into it.
	 */
	public void invalidate() {
		if (myIsInvalid) return;
		myIsInvalid = true;
		ThreadManager.current().queueEvent(validate);
	}

	/**
	 * Called when the data has changed; subclasses store it here.
	 */
	protected void doValidate() {
	}
}
