/*
 * Turns periodic DelayTimer ticks into a signal: each tick records in delta the milliseconds since
 * the previous tick, then dispatches eventDispatcher. setRunning attaches or detaches the tick
 * listener, starts or stops the timer, and passes the running state on to the TimerQueue, which is
 * created only when first requested. lastTickTime is reset to -1 on every state change.
 */
package rs.lib.time;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.DelayTimer;

public class Ticker {
	public long delta;
	private TimerQueue timerQueue;
	private EventListener tickListener = new EventListener() {
		public void onEvent(Event event) {
			Ticker.this.delta = 0;
			long tickTime = java.lang.System.currentTimeMillis();
			// The -1 sentinel means no tick since the last start or stop, so delta stays 0; ticks
			// at 1000 and 1033 ms give delta 33.
			if(Ticker.this.lastTickTime != -1) Ticker.this.delta = tickTime - Ticker.this.lastTickTime;
			Ticker.this.lastTickTime = tickTime;
			Ticker.this.eventDispatcher.dispatch(null);
		}
	};

	public rs.lib.event.Signal eventDispatcher = new Signal();
	private boolean running = false;
	private long lastTickTime = -1;
	private long elapsedTime = 0;
	/**
	 * The period is 33.333333 ms divided by Logger.minScale, truncated to whole milliseconds.
	 */
	private DelayTimer timer = new DelayTimer((long)(33.333333f / Logger.minScale));

	public void dispose()
	{
		if(timer != null) {
			timer.stop();
			timer = null;
		}
		
		if(timerQueue != null) {
			timerQueue.dispose();
			timerQueue = null;
		}
	}
	
	public void setRunning(boolean p) {
		// Returning early on an unchanged state keeps the listener from being added twice.
		if(running == p) return;
		running = p;
		long nowTime = java.lang.System.currentTimeMillis();
		timer.setRunning(p);
		if(p) {
			if(!Float.isNaN(lastTickTime)) elapsedTime += nowTime - this.lastTickTime;
			timer.onTick.addListener(tickListener);
		}
		else {
			timer.onTick.removeListener(tickListener);
		}
		lastTickTime = -1;
		if(timerQueue != null) timerQueue.setRunning(p);
	}
	public TimerQueue getTimerQueue()
	{
		if(timerQueue == null)
		{
			timerQueue = new TimerQueue();
			// A newly created queue starts in this ticker's current running state.
			timerQueue.setRunning(this.running);
		}
		return timerQueue;
	}
	public long getLastTickTime()
	{
		return lastTickTime;
	}

	public void setEnabled(boolean value) {
		setRunning(value);
	}
}
