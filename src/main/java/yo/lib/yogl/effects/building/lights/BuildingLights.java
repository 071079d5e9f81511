/*
 * Decides how many windows of one building are lit, using the moment's local time, the location's
 * civil sunrise and sunset, and typical wake and sleep hours for dwellings or businesses.
 * reflectMoment refreshes day-dependent data when the date changes and then updateRooms sets
 * windowSheet.roomLitCount; while on a stage, every rendered frame repeats updateRooms. A randomly
 * delayed timer shifts windowSheet.roomIndexOffset by one to change which rooms are lit, and a
 * one-minute timer re-reads the moment. Both timers run only while playing.
 */
package yo.lib.yogl.effects.building.lights;

import rs.lib.Logger;
import rs.lib.astro.SunRiseSetTime;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.util.DelayTimer;

import yo.lib.model.location.LocationConstants;
import yo.lib.model.location.LocationInfo;

public class BuildingLights extends DisplayObjectContainer {

	/**
	 * type picks business hours instead of home hours and removes the 40% cap.
	 */
	public static final int TYPE_DWELLING = 1;
	public static final int TYPE_BUSINESS = 2;
	private static final boolean DEBUG_ON = false;
	protected static final float TIME_AVERAGE_WAKE = 8f;
	protected static final float TIME_AVERAGE_SLEEP = 22.5f;
	protected static final float TIME_BUSINESS_AVERAGE_START = 9f;
	protected static final float TIME_BUSINESS_AVERAGE_END = 18f;
	protected static final float SLEEP_WAKE_RADIUS = 2f;

	protected static final float OFF_DWELLING_P = 0.2f;
	protected static final float DWELLING_VACANT_PERCENT = 0.2f;
	protected static final float OFF_BUSINESS_WEEKEND_P = 0.9f;
	protected static final float OFF_BUSINESS_WORKDAY_P = 0f;

	public int type = TYPE_DWELLING;

	/**
	 * NaN until the first reflectMoment, then compared against day numbers 1, 6 and 7.
	 */
	private float myDay = Float.NaN;
	private boolean myIsPlay = false;

	public BuildingWindowSheet windowSheet;
	/**
	 * Overrides for the wake and sleep hours; NaN means the type defaults apply.
	 */
	public float myTimeAverageSleep = Float.NaN;
	public float myTimeAverageWake = Float.NaN;
	protected float mySleepWakeRadius = SLEEP_WAKE_RADIUS;

	protected float myLightSwitchPercent = 0.1f;

	protected Moment myMoment;
	protected SunRiseSetTime myCivilianRiseSet;

	protected float myOffP = OFF_DWELLING_P;
	protected float myVacantP = 0;
	private LocationInfo myLocationInfo = LocationConstants.OXFORD_INFO;

	/**
	 * Starts at 0, so reflectMoment treats the first real date on another day as a new day and
	 * computes rise and set times.
	 */
	protected long myDate = 0;
	private DelayTimer myTimer;		

	private DelayTimer myLiveTimer;
	
	
	/**
	 * Neither timer runs until setPlay(true).
	 */
	public BuildingLights(int windowsNum) {
		windowSheet = new BuildingWindowSheet(windowsNum);
		addChild(windowSheet);
		
		myTimer = new DelayTimer(1000L, 1);
		myTimer.onTick.addListener(tickUpdate);

		myLiveTimer = new DelayTimer(60000L, 1);
 		myLiveTimer.onTick.addListener(tickLive);
	}
	
	@Override
	protected void doBeforeChildrenDispose() {
		if(windowSheet != null) {
			windowSheet.dispose();
			windowSheet = null;
		}
	}
	
	@Override
	protected void doDispose() {
		if (myMoment != null) {
			myMoment.onChange.removeListener(onMomentChange);
			myMoment = null;
		}
		myTimer.stop();
		myTimer.onTick.removeListener(tickUpdate);
		myTimer = null;
		
		myLiveTimer.stop();
		myLiveTimer.onTick.removeListener(tickLive);
		myLiveTimer = null;
	}

	@Override
	protected void doStageAdded() {
		// Recounts lit rooms before every frame; myCivilianRiseSet must exist by then, or
		// updateRooms throws.
		stage.renderer.beforeFrameSignal.add(onStaticRenderTick);
	}

	@Override
	protected void doStageRemoved() {
		stage.renderer.beforeFrameSignal.remove(onStaticRenderTick);
	}


	public void setMoment(Moment moment) {
		// The moment must not be null, since a listener is added to it; the new moment is applied
		// at once.
		if (myMoment == moment) {
			return;
		}

		if (myMoment != null) {
			myMoment.onChange.removeListener(onMomentChange);
		}
		myMoment = moment;
		myMoment.onChange.addListener(onMomentChange);
		
		onMomentChange();
	}

	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			onMomentChange();
		}
	};

	private void onMomentChange() {
		reflectMoment();
	}
	
	protected float getRealHour() {
		return TimeUtils.getRealHour(myMoment.getCurrentLocalTime());
	}

	public void setLocationInfo(LocationInfo locationInfo) {
		// Locations are matched by id; the same id is a no-op.
		if (myLocationInfo.getId() == locationInfo.getId()) {
			return;
		}

		myLocationInfo = locationInfo;
		updateCivilianRiseSet();
		updateRooms();
	}

	public void updateAirColorTransform(float[] colorTransform) {
		if(windowSheet != null) {
			windowSheet.updateAirColorTransform(colorTransform);
		}
	}
	
	private void updateCivilianRiseSet() {
		// Uses myDate, so the times follow the last reflected day; before any moment they are for
		// myDate 0.
		myCivilianRiseSet = new SunRiseSetTime(myLocationInfo.getEarthPosition(), myDate, myLocationInfo.getTimeZone(), "civilianTwilight");
	}

	private EventListener tickUpdate = new EventListener() {

		@Override
		public void onEvent(Event e) {
			if (myMoment == null)
				return;

			// A live moment refreshes the lit count before one more room switches, and then the
			// next switch is scheduled.
			if (myMoment.isLive()) {
				updateRooms();
			}

			switchLights(1);
			scheduleTick();
		}

	};
	
	private void scheduleTick() {
		if(windowSheet == null)
			return;
			
		long delay = 0;
		int roomLitCount = windowSheet.roomLitCount;
		// The 10-minute window is split among lit rooms; with 20 lit, each delay is random within
		// 0..30000 ms.
		long DELAY_INTVAL_MS = 600000;
		if (roomLitCount != 0) {
			delay = (long)(Math.random() * (long)((float)DELAY_INTVAL_MS / roomLitCount));
		}

		// No lit rooms, or a random draw of 0, falls back to 300000 ms.
		if (delay == 0) {
			delay = DELAY_INTVAL_MS / 2;
		}
		
		myTimer.setDelay(delay);
		// Cancelling first restarts the countdown with the new delay rather than keeping the old
		// one.
		myTimer.cancel();
		myTimer.start();
	}
	
	private void reflectMoment() {
		long date = myMoment.getCurrentLocalTime();

		// A zero time is treated as missing, and nothing is updated.
		if (date == 0) {
			Logger.analyticsAssert2("date is null");
			return;
		}

		// Weekday and rise and set times are recomputed only when the day count changes, not on
		// every minute.
		if (TimeUtils.toDayCount(myDate) != TimeUtils.toDayCount(date)) {
			myDate = date;
			myDay = TimeUtils.getDayOfWeek(date);
			updateCivilianRiseSet();
		}
		
		updateRooms();
		scheduleTick();
	}

	private EventListener onStaticRenderTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateRooms();
		}
	};
	
	private EventListener tickLive = new EventListener() {

		@Override
		public void onEvent(Event e) {
			reflectMoment();
		}

	};

	private void switchLights(int count) {
		if(windowSheet != null)
			windowSheet.roomIndexOffset += count;
	}

	private void updateRooms() {
		if(windowSheet == null)
			return;
			
		// myCivilianRiseSet is filled by reflectMoment or setLocationInfo, so one of them must run
		// before the first update.
		if (myCivilianRiseSet == null) {
			throw new RuntimeException("myCivilianRiseSet is null, locationInfo=" + myLocationInfo.toString() + ", myDate=" + myDate);
		}

		// computeLightPercent is near 1 in daylight, so rsFactor is 0 by day and 1 at night.
		float rsFactor = 1 - computeLightPercent(getRealHour(), (float)myCivilianRiseSet.getSunriseHour(), (float)myCivilianRiseSet.getSunsetHour(), getRiseSetRadius());
		// For a dwelling at 23.5 h with sunset at 18: rsFactor is 1; sleepFactor spans 6..24.5, so
		// (24.5 - 23.5) / 4 = 0.25, and 40 windows light 10 rooms.
		float sleepFactor = computeLightPercent(getRealHour(), getTimeAverageWake(), getTimeAverageSleep(), SLEEP_WAKE_RADIUS);

		// dwellings are never lit more than 40%, nothing goes below 10% while the sun is down
		float awakeFactor = Math.max(0.1f, sleepFactor);
		float typeFactor = type == TYPE_DWELLING ? Math.min(awakeFactor, 0.4f) : awakeFactor;

		// For example, 50 windows at full night factor with a dwelling factor of 0.4 light 20
		// rooms.
		windowSheet.roomLitCount = Math.round(windowSheet.getWindowCount() * (rsFactor * typeFactor));
	}

	private void validateTimer() {
		// Both timers follow the play state together.
		myTimer.setRunning(myIsPlay);
		myLiveTimer.setRunning(myIsPlay);
	}

	public void setPlay(boolean isPlay) {
		if (myIsPlay == isPlay) {
			return;
		}
		myIsPlay = isPlay;
		validateTimer();
	}

	public boolean getPlay() {
		return myIsPlay;
	}

	protected float getTimeAverageSleep() {
		// A set override wins; otherwise homes use 22.5 and businesses 18, or 17 on day 1.
		if (!Float.isNaN(myTimeAverageSleep)) {
			return myTimeAverageSleep;
		}
		
		float timeAverage = TIME_AVERAGE_SLEEP;
		isWeekendTomorrow();

		if (type == TYPE_BUSINESS) {
			timeAverage = TIME_BUSINESS_AVERAGE_END;
			if (myDay == 1) {
				timeAverage = TIME_BUSINESS_AVERAGE_END - 1;
			}
		}

		return timeAverage;
	}

	protected float getTimeAverageWake() {
		// A set override wins; otherwise homes use 8 and businesses 9, or 11 on day 1.
		if (!Float.isNaN(myTimeAverageWake)) {
			return myTimeAverageWake;
		}
	
		float timeAverage = TIME_AVERAGE_WAKE;
		isWeekendTomorrow();
		if (type == TYPE_BUSINESS) {
			timeAverage = TIME_BUSINESS_AVERAGE_START;
			if (myDay == 1) {
				timeAverage = TIME_BUSINESS_AVERAGE_START + 2;
			}
		}
		
		return timeAverage;
	}

	protected boolean isWeekend() {
		// Days 7 and 1 count as the weekend.
		return (myDay == 7 || myDay == 1);
	}

	private boolean isWeekendTomorrow() {
		return (myDay == 6 || myDay == 7);
	}

	/*
	 * Returns a number between 0 and 1: 1 between onHour and offHour, ramping
	 * linearly over 2 * rsRadius near both ends of the range widened by rsRadius.
	 */
	private float computeLightPercent(float realHour, float onHour, float offHour, float rsRadius) {
		float factor = 0;
		onHour -= rsRadius;
		offHour += rsRadius;
		// Hours wrap past midnight: with on 6 and off 24.5, realHour 0.2 becomes 24.2, giving
		// (24.5 - 24.2) / 4 = 0.075.
		if (onHour < 0) {
			onHour += 24;
		}
		if (offHour < onHour) {
			offHour += 24;
		}
		if (realHour < onHour) {
			realHour += 24;
		}
		// With on 8, off 22.5 and radius 2 the window is 6..24.5: 7 h gives (7 - 6) / 4 = 0.25,
		// and 12 h gives 1.
		if ((onHour < realHour) && (realHour < offHour)) {
			if ((offHour - realHour) < 2 * rsRadius) {
				factor = (1 * (offHour - realHour)) / (2 * rsRadius);
			} else {
				if ((realHour - onHour) < 2 * rsRadius) {
					factor = (1 * (realHour - onHour)) / (2 * rsRadius);
				} else {
					factor = 1;
				}
			}
		}
		
		return factor;
	}

	protected float getRiseSetRadius() {
		// 2 - 1/6 = 1.8333 hours, about 110 minutes.
		return 2.0f - 1.0f / 6.0f;
	}



}
