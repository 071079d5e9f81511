/*
 * Models an outdoor cafe in a street scene: its chairs and tables, whether it is open at the
 * current local hour, and how full it is compared with how full it is expected to be. The
 * constructor subscribes to stage model changes, and every change re-evaluates checkOpen and fires
 * onOpenChange only when the open state flips. On a day change the open and close hours are copied
 * into the attached Room as its wake and sleep times. attach() needs the tables added first and
 * the content container to hold children named after them; dispose() removes the stage listener.
 * ManCafeScript listens to onOpenChange and calls isGoodWeather to decide when seated men leave.
 */
package yo.lib.yogl.town.cafe;

import java.util.ArrayList;

import rs.lib.FloatInterpolator;
import rs.lib.InterpolationPoint;
import rs.lib.Logger;
import rs.lib.Range;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.yogl.stage.model.YoStageModelDelta;
import yo.lib.yogl.town.house.Room;
import yo.lib.yogl.town.street.StreetLife;

public class Cafe {
	public Signal onOpenChange = new Signal();
	/**
	 * Stay length in milliseconds (30 to 60 s); ManCafeScript draws each seated man's exit timer
	 * from it.
	 */
	public Range stayRange = new Range(30 * 1000, 60 * 1000);
	public String name = null; // name of the house in landsape movie clip

	/**
	 * Each curve maps an hour of the day to an expected share of occupied chairs;
	 * findCurrentExpectedDensity picks one by weekday. For example, at hour 13 on a workday the
	 * curve gives 0.7.
	 */
	private static final FloatInterpolator ourWorkdaysDensityInterpolator = new FloatInterpolator(new InterpolationPoint[] {
		new InterpolationPoint(0, 0),

		new InterpolationPoint(7, 0),
		new InterpolationPoint(8, 0.2f),
		new InterpolationPoint(12, 0.2f),
		new InterpolationPoint(13, 0.7f),
		new InterpolationPoint(15, 0.7f),
		new InterpolationPoint(16, 0.2f),
		new InterpolationPoint(18, 0.5f),
		new InterpolationPoint(20, 0.7f),
		new InterpolationPoint(23, 0.2f)
	});

	/**
	 * Unlike the workday curve, this one starts at hour 2 and reaches its maximum of 1 between
	 * hours 20 and 22.
	 */
	private static final FloatInterpolator ourFridayDensityInterpolator = new FloatInterpolator(new InterpolationPoint[] {
		new InterpolationPoint(2, 0),

		new InterpolationPoint(8, 0.2f),
		new InterpolationPoint(12, 0.2f),
		new InterpolationPoint(13, 0.7f),
		new InterpolationPoint(15, 0.7f),
		new InterpolationPoint(16, 0.2f),
		new InterpolationPoint(17, 0.2f),
		new InterpolationPoint(18, 0.7f),
		new InterpolationPoint(20, 1),
		new InterpolationPoint(22, 1),
		new InterpolationPoint(23, 0.5f)
	});

	private static final FloatInterpolator ourSaturdayDensityInterpolator = new FloatInterpolator(new InterpolationPoint[] {
		new InterpolationPoint(2, 0),
		new InterpolationPoint(7, 0),
		new InterpolationPoint(8, 0.2f),
		new InterpolationPoint(12, 0.5f),
		new InterpolationPoint(18, 0.7f),
		new InterpolationPoint(20, 1),
		new InterpolationPoint(22, 1),
		new InterpolationPoint(23, 0.5f),
	});

	private static final FloatInterpolator ourSundayDensityInterpolator = new FloatInterpolator(new InterpolationPoint[] {
			new InterpolationPoint(0, 0),
			new InterpolationPoint(7, 0),
			new InterpolationPoint(8, 0.2f),
			new InterpolationPoint(12, 0.5f),
			new InterpolationPoint(18, 0.5f),
			new InterpolationPoint(20, 0.2f),
		});

	
	private Room myRoom = null;
	/**
	 * Hours of the day; besides deciding isOpen, they become the room's wake time (openTime) and
	 * sleep time (closeTime).
	 */
	public float openTime = 9;
	public float closeTime = 1;
	private boolean myIsOpen = false;
	
	/**
	 * Tables are used only by attach() to find their display children; chairs are the seats men
	 * occupy and are also registered with street life.
	 */
	private ArrayList<CafeTable> myTables = new ArrayList<CafeTable>();
	private ArrayList<CafeChairLocation> myChairs = new ArrayList<CafeChairLocation>();
	private StreetLife myStreetLife;
	
	public Cafe(StreetLife streetLife) {
		myStreetLife = streetLife;

		// The initial open state is computed after subscribing and without a dispatch, so
		// listeners added later see only actual changes.
		myStreetLife.getLandscape().getStageModel().onChange.addListener(onStageModelChange);
		
		myIsOpen = checkOpen();
	}

	public void dispose () {
		myStreetLife.getLandscape().getStageModel().onChange.removeListener(onStageModelChange);
		myStreetLife = null;
	}
	
	/**
	 * Uses the content container itself when name is null, otherwise its child of that name, and
	 * looks up each table's child by the table name to reach its "vase".
	 */
	public void attach() {
		DisplayObjectContainer contentMc = myStreetLife.getContentContainer();


		
		DisplayObjectContainer cafeMc;
		if (name == null) {
			cafeMc = contentMc;
		}
		else {
			cafeMc = (DisplayObjectContainer)contentMc.getChildByName(name);
		}
		
		String seasonId = myStreetLife.getLandscape().getStageModel().getDay().getSeasonId();
		// Vases are shown only outside the winter and naked seasons.
		boolean showVases = !CoreUtil.equalsNullSafe(seasonId, SeasonMap.SEASON_WINTER) && !CoreUtil.equalsNullSafe(seasonId, SeasonMap.SEASON_NAKED);
		int n = myTables.size();
		for(int i = 0; i < n; i++) {
			CafeTable table = myTables.get(i);
			DisplayObjectContainer tableMc = (DisplayObjectContainer)cafeMc.getChildByName(table.name);
			if (tableMc == null) Logger.logSevere("tableMc is null");
			DisplayObject vaseMc = tableMc.getChildByName("vase");
			// some vases are hidden at random, all of them in winter
			if (!showVases || Math.random() < 0.1) {
				vaseMc.setVisible(false);
			}
		}
	}

	/**
	 * Clears the busy flag on every chair, whatever man fields are still set.
	 */
	public void detach() {
		int count = myChairs.size();
		for(int i = 0; i < count; i++) {
			CafeChairLocation chairLocation = myChairs.get(i);
			chairLocation.setBusy(false);
		}
	}

	/**
	 * Skipped until setRoom has supplied a room.
	 */
	private void updateOpenCloseTime () {
		if (myRoom != null) {
			updateRoomSleepWakeTime();
		}
	}
	
	public void setRoom(Room room) {
		// Setting the same room again does nothing; a new room gets the current hours at once.
		if (myRoom == room) return;
		
		myRoom = room;
		updateRoomSleepWakeTime();
	}

	private void updateRoomSleepWakeTime() {
		myRoom.sleepTime = closeTime;
		myRoom.wakeTime = openTime;
	}
	
	public void addTable (CafeTable table) {
		myTables.add(table);
	}
	
	public void addChair (CafeChairLocation chair) {
		myChairs.add(chair);
		
		myStreetLife.addLocation(chair);
	}
	
	/**
	 * Picks a random chair, only among free chairs when onlyFree is set
	 */
	public CafeChairLocation randomiseChair(boolean onlyFree) {
		if (!onlyFree) {
			// Needs at least one chair: with an empty list the index is 0 and get fails.
			return myChairs.get((int) (myChairs.size() * Math.random()));
		}
		
		// Free here means the chair's man field is null, not the busy flag. Example: 5 chairs with
		// 2 taken gives freeCount 3 and an index from 0 to 2; index 1 returns the second chair
		// whose man is null.
		int busyCount = findBusyCount();
		int freeCount = myChairs.size() - busyCount;
		if (freeCount == 0) {
			return null;
		}
		
		int index = (int) (freeCount * Math.random());
		int count = myChairs.size();
		for(int i = 0; i < count; i++) {
			CafeChairLocation chair = myChairs.get(i);
			if (chair.man == null) {
				if (index == 0) return chair;
				--index;
			}
		}
		
		Logger.logSevere("randomiseChair(), unexpected code reach");
		return null;
	}

	public int getChairCount() {
		return myChairs.size();
	}
	
	public boolean isOpen () {
		return myIsOpen;
	}
	
	private boolean checkOpen() {
		// Uses the local real hour, so the cafe opens and closes by the scene's local clock.
		float hour = myStreetLife.getLandscape().getStageModel().moment.getLocalRealHour();
		return TimeUtils.isHourInRange(hour, openTime, closeTime); 
	}
	
	private final EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent) e).payload;
			// A day change can move the hours, so the room's wake and sleep times are refreshed
			// before the open check.
			if (delta.day) {
				updateOpenCloseTime();
			}
			
			boolean isOpen = checkOpen();
			if (myIsOpen != isOpen) {
				myIsOpen = isOpen;
				onOpenChange.dispatch(null);
			}
		}
	};

	/**
	 * Week days run 0 for Sunday to 6 for Saturday; days 1 to 4 use the workday curve.
	 */
	public float findCurrentExpectedDensity() {
		MomentModel momentModel = myStreetLife.getLandscape().getStageModel().momentModel;
		int day = momentModel.day.getWeekDay();
		FloatInterpolator interpolator = ourWorkdaysDensityInterpolator;
		if (day == 5) { // friday
			interpolator = ourFridayDensityInterpolator;
		}
		else if (day == 6) { // saturday 
			interpolator = ourSaturdayDensityInterpolator;
		}
		else if (day == 0) { // sunday 
			interpolator = ourSundayDensityInterpolator;
		}
		
		return (Float)interpolator.get(momentModel.moment.getLocalRealHour());
	}
	
	public float findDensity() {
		int busyCount = findBusyCount();
		// Busy chairs over all chairs, e.g. 3 of 12 gives 0.25; with no chairs this float division
		// gives NaN.
		return ((float)busyCount)/(float)myChairs.size();
	}
	
	private int findBusyCount() {
		int count = myChairs.size();
		int busyCount = 0;
		for(int i = 0; i < count; i++) {
			CafeChairLocation chair = myChairs.get(i);
			if (chair.man != null) busyCount++;
		}
		return busyCount;
	}

	/**
	 * Returns the chairs at indices 1 and 2, so it needs at least three chairs.
	 */
	public CafeChairLocation[] getChairPair() {
		CafeChairLocation[] a = {
				myChairs.get(1),
				myChairs.get(2)
		};
		return a;
	}

	public boolean isGoodWeather() {
		MomentWeather weather = myStreetLife.getLandscape().getStageModel().getWeather();
		float temp = weather.feelsLikeTemperature.safeValue;
		Precipitation precipitation = weather.sky.precipitation;
		// Any precipitation other than rain or hail counts as good, and a feels-like temperature
		// of exactly -5 still passes.
		if (precipitation.isRain() || precipitation.isHail() || temp < -5) {
			return false;
		}

		
		return true;
	}

}
