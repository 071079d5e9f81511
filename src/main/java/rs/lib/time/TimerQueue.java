/*
 * Keeps TimerEvents sorted by due time and runs them in order through one DelayTimer set to the
 * wait until the earliest event. Due times use a pausable clock: wall time minus accumulatedTime,
 * which grows by each paused interval, so pausing postpones every event by the pause length.
 * updateWakeTimer runs the timer and its listener only while the queue is running and not empty.
 * scheduleNextEvent rearms the timer after inserts, removals and fired events.
 */
package rs.lib.time;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;

public class TimerQueue {
	private EventListener tickListener = new EventListener() {
		public void onEvent(Event event) {
			// The head is always the earliest event; after it runs, the timer is rearmed for the
			// new head.
			TimerEvent currentEvent = TimerQueue.this.events.remove(0);
			currentEvent.run(false);
			TimerQueue.this.scheduleNextEvent();
		}
	};
	private long pausedAt = -1;
	private long accumulatedTime = 0;
	private boolean running = false;
	private DelayTimer wakeTimer = new DelayTimer((long)1000);
	private ArrayList<TimerEvent> events = new ArrayList<TimerEvent>();

	public TimerQueue()
	{
		// Starting paused at construction means time before the first setRunning(true) counts as
		// pause time.
		this.pausedAt = java.lang.System.currentTimeMillis();
	}
	public void dispose()
	{
		clearEvents();
		
		setRunning(false);
		
		this.wakeTimer = null;
		this.events = null;
	}
	public void checkDue()
	{
		if(wakeTimer.isRunning() && this.events.size() != 0 && this.running) this.scheduleNextEvent();
		this.updateWakeTimer();
	}
	public void setRunning(boolean value)
	{
		if(this.running == value) return;
		this.running = value;
		if(!value) this.pausedAt = java.lang.System.currentTimeMillis();
		else if(this.pausedAt != -1)
		{
			// Paused at 10,000 and resumed at 12,500, the queue adds 2,500 ms, shifting every due
			// time by 2.5 s.
			this.accumulatedTime += java.lang.System.currentTimeMillis() - this.pausedAt;
		}
		this.updateWakeTimer();
	}
	private void updateWakeTimer()
	{
		boolean shouldUp = this.running && this.events.size() != 0;
		if(this.wakeTimer.isRunning() == shouldUp) return;
		if(shouldUp) {
			this.wakeTimer.onTick.addListener(this.tickListener);
		} else {
			this.wakeTimer.onTick.removeListener(this.tickListener);
		}
		this.wakeTimer.setRunning(shouldUp);
		if(shouldUp) this.scheduleNextEvent();
	}
	private void scheduleNextEvent()
	{
		// Only rearms an active timer; when the timer is idle, updateWakeTimer starts it when
		// needed.
		if(!this.wakeTimer.isRunning()) return;
		this.wakeTimer.stop();
		if(!this.running) return;
		if(this.events.size() == 0) return;
		TimerEvent nextEvent = this.events.get(0);
		long nowTime = java.lang.System.currentTimeMillis() - this.accumulatedTime;
		// Overdue events get latency 0 and fire at the next timer tick.
		long latency = Math.max(0, nextEvent.ms - nowTime);
		this.wakeTimer.setDelay(latency);
		this.wakeTimer.start();
	}
	public void clearEvents()
	{
		int i, l = this.events.size();
		for(i = 0; i < l; ++i)
		{
			TimerEvent event = this.events.get(i);
			// Each pending event is told it was canceled before the list is replaced.
			event.run(true);
		}
		this.events = new ArrayList<TimerEvent>();
		this.updateWakeTimer();
	}

	public TimerEvent addEvent(TimerEvent event)
	{
		event.ms = java.lang.System.currentTimeMillis() - accumulatedTime + event.delay;
		int index = 0;
		int l = this.events.size();
		for(index = 0; index < l; ++index)
		{
			long time = this.events.get(index).ms;
			// The strict less-than places an event after existing ones with the same due time, so
			// ties keep insertion order.
			if(event.ms < time) break;
		}
		this.events.add(index, event);
		this.updateWakeTimer();
		// A new head moves the earliest due time, so the timer must be rearmed.
		if(index == 0) this.scheduleNextEvent();
		return event;
	}
	public void removeEvent(TimerEvent event)
	{
		int index = this.events.indexOf(event);
		// Unknown events are logged and ignored without being run.
		if(index == -1) {
			Logger.logSevere("TimerQueue.removeEvent(), event not found");
			return;
		}
		
		this.events.remove(index);
		event.run(true);
		
		this.updateWakeTimer();
		
		if(index == 0) this.scheduleNextEvent();
	}

	public TimerEvent add(TimerEvent event) {
		return addEvent(event);
	}

	public void remove(TimerEvent event) {
		removeEvent(event);
	}
}
