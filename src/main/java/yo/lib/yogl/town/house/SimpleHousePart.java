/*
 * A LandscapePart that builds a SimpleHouse on init and lets subclasses add rooms through
 * doAddRooms. It keeps the house in step with the stage model. Room dark thresholds and wake and
 * sleep hours are re-randomised once per day. The local hour is passed on when the moment changes.
 * Colour transforms and luminance are pushed when the light changes. Attach and full deltas run
 * all three steps, while partial deltas run only the steps they flag.
 */
package yo.lib.yogl.town.house;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.Range;
import rs.lib.astro.SunRiseSetTime;
import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.time.TimeUtils;
import rs.lib.util.RandomUtil;

import yo.lib.model.location.LocationDelta;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class SimpleHousePart extends LandscapePart {

	/**
	 * About 5% of living rooms ignore their sleep window and may stay lit all night.
	 */
	protected static final float LIVING_ROOM_NO_SLEEP_CHANCE = 0.05f;
	/**
	 * Hours past 24 are wrapped by %24 in doRandomiseWakeSleep, so 24.5 becomes 0.5, just after
	 * midnight.
	 */
	private static final Range LIVING_SLEEP_RANGE = new Range(20f, 25f);
	protected House myHouse;
	private Range LIVING_WAKE_RANGE = new Range(6f, 10f);
	
	public SimpleHousePart(String name, float distance) {
		super(name);
		setDistance(distance);
	}
	
	@Override
	protected void doInit() {
		// Reapplies the distance set in the constructor once the part is initialised.
		setDistance(myDistance);
		myHouse = new SimpleHouse(getLandscape());
		addRooms();
	}

	
	protected void doAddRooms() {
	}

	@Override
	protected void doDispose() {
		myHouse.dispose();
		myHouse = null;
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer contentContainer = getContentContainer();
		myHouse.name = contentContainer.name;
		myHouse.distance = myDistance;
		myHouse.attach(contentContainer);
		
		// Play state is pushed after attach so the newly attached house matches the part.
		myHouse.setPlay(isPlay());

		// Resetting to 0 makes reflectDay see a different day, so rooms are randomised again on
		// every attach.
		myLastRandomisedDay = 0;
		totalUpdate();
	}

	@Override
	protected void doDetach() {
		myHouse.detach();		

	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		
		if (delta.all) {
			if (delta.momentModelDelta != null) {
				LocationDelta ld = delta.momentModelDelta.location;
				if (ld != null && ld.switched) {
					// A location switch also forces new randomisation for the new place's day.
					myLastRandomisedDay = 0;
				}
			}
			totalUpdate();
			return;
		}
		
		if (delta.day) {
			reflectDay();
		}
		
		if (delta.momentModelDelta != null && delta.momentModelDelta.moment) {
			reflectTime();
		}
		
		if (delta.light) {
			updateLight();
		}
	}

	@Override
	protected void doPlay(boolean value) {
		myHouse.setPlay(value);
	}

	/**
	 * Date of the last randomisation; 0 means it must run again.
	 */
	private long myLastRandomisedDay;
	private SunRiseSetTime myCurrentHumanDark;
	/**
	 * Scratch arrays reused on every light update; room children keep references to them, so their
	 * contents change on the next update.
	 */
	private float[] myTempCt = ColorTransforms.create();
	private float[] myTempAirCt = ColorTransforms.create();
	
	private void addRooms() {
		doAddRooms();
	}


	private void totalUpdate() {
		reflectDay();
		reflectTime();
		updateLight();
	}

	private void reflectDay() {
		long day = stageModel.getDay().getDate();
		// Rooms keep today's random thresholds and hours until the date changes.
		if (TimeUtils.daysBetween(myLastRandomisedDay, day) == 0) {
			return;
		}
		
		myLastRandomisedDay = day;
		
		myCurrentHumanDark = stageModel.getDay().getSunHumanDarkTime();
		ArrayList<Room> rooms = myHouse.getRooms();
		int n = rooms.size();
		for (int i = 0; i < n; i++) {
			Room room = rooms.get(i);
			// Only living and shop rooms are randomised; any other type is logged and keeps its
			// current light settings.
			if (room.type == Room.TYPE_LIVING) {
				updateLivingRoomDarkAndSleep(room);
			}
			else if (room.type == Room.TYPE_SHOP) {
				updateShopRoomDarkAndSleep(room);
			}
			else {
				Logger.logSevere("Unexpected room type: " + room.type);
			}
		}
	}
	
	private void updateLivingRoomDarkAndSleep(Room livingRoom) {
		randomiseRoomDark(livingRoom);
		doRandomiseWakeSleep(livingRoom);
	}
	
	/**
	 * Protected so subclasses can choose other hours; the wake range 6–10 needs no wrapping.
	 */
	protected void doRandomiseWakeSleep(Room room) {
		RoomLight light = room.light;
		light.timeWake = RandomUtil.randomValue(LIVING_WAKE_RANGE)%24;
		light.timeSleep = RandomUtil.randomValue(LIVING_SLEEP_RANGE)%24;
		light.noSleep = Math.random() <  LIVING_ROOM_NO_SLEEP_CHANCE;
	}
	
	private void updateShopRoomDarkAndSleep(Room room) {
		RoomLight light = room.light;
		randomiseRoomDark(room);
		// Shop hours come from the room itself rather than at random.
		light.timeWake = room.wakeTime;
		light.timeSleep = room.sleepTime;
	}

	private void randomiseRoomDark(Room livingRoom) {
		// Math.random() is in [0,1), so the threshold falls in (0.4, 0.7]; a room lights up once
		// house luminance drops below it.
		livingRoom.light.luminanceDark = (float) (RoomLight.MAX_DARK_LUMINANCE - Math.random() * 0.3);
	}
	
	private void reflectTime() {
		float time = stageModel.moment.getLocalRealHour();
		myHouse.setRealHour(time);
	}

	private void updateLight() {
		// The plain transform is used for day-lit parts and the "light" variant for glowing parts.
		stageModel.findColorTransform(myTempCt, myDistance);
		stageModel.findColorTransform(myTempAirCt, myDistance, "light");
		boolean isDarkForHuman = stageModel.light.isDarkForHuman();
		
		float luminance = stageModel.light.findAmbientLightLuminance();
		
		
		DisplayObject awningDob = getContentContainer().getChildByName("awning");
		
		// The awning is tinted like the building and cast to a container so it can be made
		// non-interactive.
		if (awningDob != null) {
			((DisplayObjectContainer)awningDob).setInteractive(false);
			awningDob.setColorTransform(myTempCt);
		}
		
		DisplayObject neonLightDob = getContentContainer().getChildByName("neon");
		if (neonLightDob != null) {
			updateNeonLight(neonLightDob, myTempCt, myTempAirCt, isDarkForHuman);
		}
		
		// The house gets the luminance its room lights compare against, before the snow and the
		// subclass hook run.
		myHouse.updateLight(myTempCt, myTempAirCt, luminance);
		
		DisplayObject snowDob = myHouse.getSnowMc();
		if (snowDob != null) {
			// The snow transform is written into the object's own array and then applied.
			float[] snowCt = snowDob.requestColorTransform();
			stageModel.findColorTransform(snowCt, myDistance, "snow");
			snowDob.applyColorTransform();
		}
		
		doUpdateLight(myTempCt, myTempAirCt, isDarkForHuman);
	}
	
	protected void doUpdateLight(float[] ct, float[] airCt, boolean isDarkForHuman) {
	}

	protected void updateNeonLight(DisplayObject neonLightDob, float[] ct, float[] airCt, boolean isDarkForHuman) {
		// A plain object or an empty container gets one transform: the air variant when dark for
		// humans, else the normal one.
		if ((neonLightDob instanceof DisplayObjectContainer) == false || ((DisplayObjectContainer)neonLightDob).children.size() == 0) {
			float[] colorTransform = isDarkForHuman ? airCt : ct;
			ColorTransforms.copy(colorTransform, neonLightDob.requestColorTransform());
			neonLightDob.applyColorTransform();
		}
		else {
			DisplayObjectContainer neonLightMc = (DisplayObjectContainer)  neonLightDob;
			DisplayObject dayStateMc = neonLightMc.getChildByName("day");
			if (dayStateMc == null) {
				Logger.logSevere("day is null");
			}
			// For a container, the "day" and "night" children are shown in turn, and only the
			// visible one is tinted.
			dayStateMc.setVisible(!isDarkForHuman);
			
			if (dayStateMc.isVisible()) {
				dayStateMc.setColorTransform(ct);
			}
			
			DisplayObject nightStateMc = neonLightMc.getChildByName("night");
			nightStateMc.setVisible(isDarkForHuman);
			if (nightStateMc.isVisible()) {
				nightStateMc.setColorTransform(airCt);
			}
		}
	}

}
