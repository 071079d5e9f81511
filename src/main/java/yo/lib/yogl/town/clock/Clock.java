/*
 * Drives a landscape clock's hour and minute hands and its sound, and opens the alarm clock on
 * tap. It builds one ClockHandle per named hand child of the container, and the handles reach the
 * shared moment and ticker through this class's getters. Live mode is on only while the moment is
 * live and the part is playing. In live mode a one-second timer passes the current local time to
 * the handles, but only when the whole-minute count changes. Play changes and moment changes both
 * go through validateLiveMode, and dispose removes the listeners and timer set up here.
 */
package yo.lib.yogl.town.clock;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.time.Ticker;
import rs.lib.util.DelayTimer;
import rs.lib.view.box.TapListener;

import yo.lib.sound.town.TownClockSoundController;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeHostEvent;
import yo.lib.yogl.stage.model.YoStageModel;

public class Clock {
	private Landscape myLandscape;
	private Ticker myTicker;
	private Moment myMoment;
	private DisplayObjectContainer myContainer;
	private DelayTimer myLiveTimer;
	private long myLastLiveMinuteCount;
	private TownClockSoundController mySoundController;
	/**
	 * Any moment change may turn live mode on or off, so it is checked again here.
	 */
	private EventListener onMomentChange = new EventListener() {
		public void onEvent (Event e) {
			validateLiveMode();
		}
	};
	
	private EventListener onLiveSecond = new EventListener() {
		public void onEvent (Event event) {
			long time = getMoment().getCurrentLocalTime();
			reflectLiveTime(time);
		}
	};
	
	/**
	 * A tap sends an "openAlarmClock" host event to the landscape, except in app role 4.
	 */
	private TapListener.Handler onTap = new TapListener.Handler() {
		public void handle (TouchInputEvent e) {
			// app role 4 does not open the alarm clock
			if (myLandscape.getStageModel().appRole != 4) {
				LandscapeHostEvent event = new LandscapeHostEvent("openAlarmClock");
				myLandscape.dispatchHostEvent(event);
			}
		}
	};
	
	private ArrayList<ClockHandle> myHandles;
	private boolean myIsPlay = false;
	private boolean myIsLiveMode = false;
	private TapListener myTapListener;
	
	public Clock (Landscape landscape, DisplayObjectContainer container) {
		myHandles = new ArrayList<ClockHandle>();
		
		myTapListener = new TapListener();
		
		myLandscape = landscape;
		YoStageModel stageModel = myLandscape.getStageModel();
		myTicker = stageModel.ticker;
		myMoment = stageModel.moment;
		myContainer = container;
		// Fires every 1000 ms, but only while live mode keeps it running.
		myLiveTimer = new DelayTimer(1000);
		myMoment.onChange.addListener(onMomentChange);
		
		mySoundController = new TownClockSoundController(stageModel.soundManager, stageModel);
		
		// The container needs children named "hour_handle" and "minute_handle"; each handle
		// listens to the moment itself and sets its first angle when constructed.
		myHandles.add(new ClockHandle(this, ClockHandle.TYPE_HOUR, myContainer.getChildByName("hour_handle")));
		myHandles.add(new ClockHandle(this, ClockHandle.TYPE_MINUTE, myContainer.getChildByName("minute_handle")));
		
		boolean buggy = Logger.buggy;
		
		myContainer.setInteractive(true);
		myTapListener.attach(myContainer, onTap);
		
		// myIsPlay is still false here, so the timer stays off until setPlay(true).
		validateLiveMode();
	}
	
	public void dispose () {
		myTapListener.detach();
		myMoment.onChange.removeListener(onMomentChange);
		
		int len = myHandles.size();
		for (int i = 0; i < len; i++ ) myHandles.get(i).dispose();
		myHandles = null;
		
		// The tick listener is only added in live mode, so it is only removed in that case.
		if (myIsLiveMode) {
			myLiveTimer.onTick.removeListener(onLiveSecond);
			myLiveTimer.stop();
		}
		myLiveTimer = null;
		
		mySoundController.dispose();
		mySoundController = null;
	}
	
	/**
	 * Outside live mode the handles follow the moment through their own change listeners, so
	 * nothing is needed here.
	 */
	public void update () {
		if (myIsLiveMode) {
			long time = getMoment().getCurrentLocalTime();
			reflectLiveTime(time);
		}
	}
	
	private void validateLiveMode () {
		boolean mode = myMoment.isLive() && myIsPlay;
		// The early return keeps the tick listener from being added twice.
		if (myIsLiveMode == mode) return;
		
		myIsLiveMode = mode;
		myLiveTimer.setRunning(mode);
		
		if (mode) {
			myLiveTimer.onTick.addListener(onLiveSecond);
			// Refreshes at once rather than waiting up to a second for the first tick.
			long time = getMoment().getCurrentLocalTime();
			reflectLiveTime(time);
		}
		else {
			myLiveTimer.onTick.removeListener(onLiveSecond);
		}
	}
	
	private void reflectLiveTime (long time) {
		// Example: 125000 ms gives 2.08 minutes and a count of 2; a tick at 130000 ms also gives 2
		// and is skipped, so handles move at most once per minute.
		double minutes = time / 60000d;
		long minuteCount = (long)minutes;
		if (myLastLiveMinuteCount == minuteCount) return;
		
		myLastLiveMinuteCount = minuteCount;
		
		int len = myHandles.size();
		for (int i = 0; i < len; i++ ) myHandles.get(i).liveSecond(time);
	}
	
	public void setPlay (boolean b) {
		if (myIsPlay == b) return;
		
		mySoundController.setPlay(b);
		
		myIsPlay = b;
		validateLiveMode();
	}
	
	public Moment getMoment () {
		return myMoment;
	}
	
	public Ticker getTicker () {
		return myTicker;
	}
	
	public TownClockSoundController getSoundController () {
		return mySoundController;
	}
}
