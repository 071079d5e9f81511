/*
 * Turns one clock hand's display object to match a time, using degrees per unit by hand type: 30
 * per hour, 6 per minute or second. Moment changes snap the hand at once through instantMotion.
 * Live updates from Clock.liveSecond instead start a short animation driven by the host's ticker.
 * The animation sweeps one unit forward over MOTION_PERIOD ms, wobbles with a decaying sine for
 * MOTION_EASING_TIME ms, then removes its own listener. myLastValue holds the last shown value and
 * is NaN until first set, so an unchanged value causes no work.
 */
package yo.lib.yogl.town.clock;

import java.util.HashMap;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;

public class ClockHandle {
	public static final String TYPE_SECOND = "seconds";
	public static final String TYPE_MINUTE = "minutes";
	public static final String TYPE_HOUR = "hours";
	
	/**
	 * Times are in milliseconds; the easing amplitude is in degrees.
	 */
	private static final int MOTION_PERIOD = 200;
	private static final int MOTION_EASING_TIME = 400;
	private static final int MOTION_EASING_AMP = 2;
	private static final int MOTION_EASING_ITERATIONS = 4;
	
	private static final Map<String, Integer> DEGREES_IN_TYPE;
	
	private Clock myHost;
	private String myType;
	private boolean myIsMotionRunning;
	private long myMotionStart;
	private float myLastValue;
	private DisplayObject myDob;
	
	private EventListener tick = new EventListener() {
		public void onEvent (Event e) {
			long t = System.currentTimeMillis();
			long timePassed = t - myMotionStart;
			// Easing phase: at f = 0.125 (50 ms in) the offset is sin(0.5π) * 0.875 * 2 = 1.75
			// degrees past the target, and at f = 1 the (1 - f) factor brings it to zero.
			if (timePassed > MOTION_PERIOD) {
				timePassed -= MOTION_PERIOD;
				
				double value = myLastValue * DEGREES_IN_TYPE.get(myType);
				
				float f = timePassed / (float)MOTION_EASING_TIME;
				double easeValue = Math.sin(f * Math.PI * MOTION_EASING_ITERATIONS) * (1 - f) * MOTION_EASING_AMP;
				
				// setRotation takes radians, so degrees are converted here.
				myDob.setRotation((float) (Math.PI * (float) (value + easeValue) / 180));
				
				// The whole animation ends after MOTION_PERIOD + MOTION_EASING_TIME = 600 ms.
				if (timePassed >= MOTION_EASING_TIME) {
					myIsMotionRunning = false;
					myHost.getTicker().eventDispatcher.removeListener(tick);
				}
			}
			else {
				// Sweep phase, from one unit below myLastValue up to it: a minute hand heading to
				// 15 is at 14*6 + 6*0.5 = 87 degrees after 100 ms.
				double value = (myLastValue - 1) * DEGREES_IN_TYPE.get(myType) + DEGREES_IN_TYPE.get(myType) * (timePassed / (float)(MOTION_PERIOD));
				myDob.setRotation((float) (Math.PI * value / 180));
			}
		}
	};
	
	private EventListener onMomentChange = new EventListener() {
		public void onEvent (Event e) {
			long time = myHost.getMoment().getCurrentLocalTime();
			instantMotion(time);
		}
	};
	
	static {
		Map<String, Integer> m = new HashMap<String, Integer>();
		m.put(TYPE_MINUTE, 6);
		m.put(TYPE_HOUR, 30);
		m.put(TYPE_SECOND, 6);
		DEGREES_IN_TYPE = m;
	}
	
	
	public ClockHandle (Clock clock, String type, DisplayObject dob) {
		myLastValue = Float.NaN;
		myIsMotionRunning = false;
		
		myHost = clock;
		myType = type;
		myDob = dob;
	
		myHost.getMoment().onChange.addListener(onMomentChange);
		instantMotion(myHost.getMoment().getCurrentLocalTime());
	}
	
	public void dispose () {
		myHost.getMoment().onChange.removeListener(onMomentChange);
		if (myIsMotionRunning) {
			myIsMotionRunning = false;
			myHost.getTicker().eventDispatcher.removeListener(tick);
		}
		
		myDob = null;
	}
	
	// called by the clock when the live minute count changes
	public void liveSecond (long time) {
		// A new live value during a running animation stops it and snaps the hand to the exact
		// time.
		if (myIsMotionRunning) {
			myIsMotionRunning = false;
			myHost.getTicker().eventDispatcher.removeListener(tick);
			instantMotion(time);
			return;
		}
		
		// The hour hand is never animated, only set.
		if (myType == TYPE_HOUR) {
			instantMotion(time);
			return;
		}
		
		
		float value = getRealValue(time);
		// While myLastValue is NaN, the first value always counts as a change.
		if (!Float.isNaN(myLastValue) && value == myLastValue) return;
		
		// Stored before the animation starts, because tick reads it as the target.
		myLastValue = value;
		startMotion();
	}
	
	private void startMotion () {
		if (myIsMotionRunning) {
			Logger.logSevere("ClockHandle.startMotion(), alread running");
			return;
		}
		myIsMotionRunning = true;
		myMotionStart = System.currentTimeMillis();
		myHost.getTicker().eventDispatcher.addListener(tick);
	}
	
	private void instantMotion (long time) {
		float value = getRealValue(time);
		if (!Float.isNaN(myLastValue) && value == myLastValue) return;
		
		myLastValue = value;
		
		float degree = myLastValue * DEGREES_IN_TYPE.get(myType);
		myDob.setRotation((float) (Math.PI * degree / 180));
	}
	
	private float getRealValue (long time) {
		if (CoreUtil.equalsNullSafe(myType, TYPE_HOUR)) return TimeUtils.getRealHour(time);
		else if (CoreUtil.equalsNullSafe(myType, TYPE_MINUTE)) return (int)TimeUtils.getMinuteOfHour(time);
		else if (CoreUtil.equalsNullSafe(myType, TYPE_SECOND)) return (int)TimeUtils.getSecondOfMinute(time);
		// Any other type gives 0.
		return 0;
	}
}
