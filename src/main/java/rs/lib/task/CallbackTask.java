/*
 * Runs a caller-supplied callback, passing this task in, when the task starts.
 */
package rs.lib.task;

public class CallbackTask extends Task {
	
	public static interface Callback2 {
		void invoke(CallbackTask task);
	}

	public Callback2 callback;
	
	public CallbackTask () {
		this(null);
	}
	
	public CallbackTask (Callback2 callback) {
		this.callback = callback;
	}
	
	protected void doStart () {
		// With no callback set, starting this task does nothing.
		if (callback != null) callback.invoke(this);
	}
}
