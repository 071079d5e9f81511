/*
 * Callback with a delay; TimerQueue stores its due time in ms.
 */
package rs.lib.time;

public abstract class TimerEvent {
	public long delay;
	public long ms;
	
	public TimerEvent(long delay)
	{
		this.delay = delay;
	}
	
	/**
	 * canceled is true when the event is cleared or removed instead of fired.
	 */
	public abstract void run(boolean canceled);
}
