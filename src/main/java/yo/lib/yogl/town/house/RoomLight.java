/*
 * Decides whether a room's light is on from the house luminance, a sleep window of hours, a random
 * visited flag, and debug and selection overrides, and dispatches onSwitch when the result
 * changes. The visited flag is toggled by a TimerEvent on the house ticker's queue. That event is
 * scheduled only while the room is dark, awake and has a chance below 1. Each firing flips the
 * flag, picks a new delay and runs update again, which may schedule the next event.
 */
package yo.lib.yogl.town.house;

import rs.lib.Logger;
import rs.lib.event.Signal;
import rs.lib.time.TimeUtils;
import rs.lib.time.TimerEvent;

public class RoomLight {
	/**
	 * Caps the luminance at which a selection overrides the light; SimpleHousePart also draws
	 * luminanceDark below it, in (0.4, 0.7].
	 */
	public static final float MAX_DARK_LUMINANCE = 0.7f;
	public Signal onSwitch = new Signal();
	public boolean on = false;
	public boolean debugOn = false;
	public float luminanceDark = 0.5f;
	public boolean noSleep = false;
	public float time;
	public float timeWake;
	public float timeSleep;
	private boolean myVisited = true;
	private float myVisitedChance = Float.NaN;
	private long myVisitedMaxPeriodMs = -1;
	private long myVisitedSwitchMs = -1;
	private TimerEvent myVisitedSwitchEvent = null;
	private boolean mySelected = false;
	private boolean myIsSelectionSet = false;
	private boolean myDark;
	private boolean mySleep;
	private Room myRoom;
	
	public RoomLight(Room room) {
		myRoom = room;
	}
	
 	public void update() {
 		
 		if (time < 0 || time > 24 || Float.isNaN(time)) {
 			Logger.logSevere("RoomLight.update(), time is out of range, value=" + time);
 		}
 		
 		if (timeSleep < 0 || timeSleep > 24) {
 			Logger.logSevere("RoomLight.update(), timeSleep is out of range, value=" + timeSleep);
 		}
 		
 		if (timeWake < 0 || timeWake > 24) {
 			Logger.logSevere("RoomLight.update(), timeWake is out of range, value=" + timeWake);
 		}

 		
		float luminance = myRoom.getHouse().getLuminance();
		myDark = luminance < luminanceDark;

		// && binds tighter than ||, so a NaN wake or sleep hour always means sleep, and noSleep
		// only turns off the hour-range test.
		mySleep = Float.isNaN(timeWake) || Float.isNaN(timeSleep) || !noSleep && TimeUtils.isHourInRange(time, timeSleep, timeWake);
		
		boolean b = (myDark && !mySleep && myVisited);

		if (b || debugOn) {
			b = true;
		}
		
		// The selection wins only at luminance 0.7 or less; onSwitch fires here on every such
		// call, and fires again below if the on state changes.
		if (myIsSelectionSet && luminance <= MAX_DARK_LUMINANCE) {
			b = mySelected;
			onSwitch.dispatch(null);
		}
		
		if (on != b) {
			on = b;
			onSwitch.dispatch(null);
		}
		
		// Runs after myDark and mySleep are refreshed, because whether the timer should run
		// depends on them.
		updateVisitedTimer();
	}

	public void setVisitedStyle(float chance, long periodMs) {
		if (chance < 0 || chance > 1) {
			Logger.logSevere("chance is out of bounds, value=" + chance);
		}
		myVisitedChance = chance;
		myVisitedMaxPeriodMs  = periodMs;
		// With a chance of 0.6, the room starts visited in about 60% of cases.
		myVisited = Math.random() < myVisitedChance;
		randomiseNextVisitedSwitch();
		updateVisitedTimer();
	}

	private void randomiseNextVisitedSwitch() {
		// The delay is weighted by the current state: with 0.6 and 1,500,000 ms it is up to
		// 900,000 ms while visited and up to 600,000 ms while not, so the room is visited for
		// about 60% of the time.
		float visitedOrNotChance = myVisited ? myVisitedChance : (1 - myVisitedChance);
		myVisitedSwitchMs = (long)(visitedOrNotChance * myVisitedMaxPeriodMs * Math.random());
	}

	private void updateVisitedTimer() {
		
		boolean isVisitedSwitching = isVisitedSwitching();
		
		// Nothing changes when a pending event already matches whether switching should happen.
		if ((myVisitedSwitchEvent != null) == (isVisitedSwitching)) {
			return;
		}
		
		if (isVisitedSwitching) {
			scheduleNextVisitedSwitch();
		}
		else {
			myRoom.getHouse().getTicker().getTimerQueue().remove(myVisitedSwitchEvent);
		}
	}

	private void scheduleNextVisitedSwitch() {
		if (myVisitedSwitchEvent != null) return;
		myVisitedSwitchEvent = myRoom.getHouse().getTicker().getTimerQueue().add(new TimerEvent(myVisitedSwitchMs) {
			@Override
			public void run(boolean canceled) {
				// The reference is cleared and the flag flipped before canceled is checked, so a
				// canceled event still inverts visited.
				myVisitedSwitchEvent = null;
				myVisited = !myVisited;
				if (canceled) return;
				if (myRoom.isDisposed()) return;
				randomiseNextVisitedSwitch();
				update();
			}
		});
	}

	private boolean isVisitedSwitching() {
		// A NaN chance makes the comparison false, so rooms without setVisitedStyle never switch.
		return myDark && !mySleep && myVisitedChance < 1;
	}
	
	/**
	 * Once called, the selection applies to every later update; nothing here resets
	 * myIsSelectionSet.
	 */
	public void setSelected(boolean value) {
		myIsSelectionSet = true;
		mySelected = value;
		update();
	}
	
	public boolean isDark() {
		return myDark;	
	}

}
