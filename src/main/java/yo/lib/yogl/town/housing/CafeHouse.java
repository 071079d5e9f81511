/*
 * Builds the cafe building: a blinking garland added at construction, then in doAddRooms one room
 * holding two windows and a hinged door with its own sounds.
 */
package yo.lib.yogl.town.housing;

import rs.lib.Range;
import rs.lib.display.Point2;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.yogl.town.house.Room;
import yo.lib.yogl.town.house.SimpleDoor;
import yo.lib.yogl.town.house.SimpleHousePart;
import yo.lib.yogl.town.house.window.SimpleWindow;

public class CafeHouse extends SimpleHousePart {
	
	public SimpleDoor door;
	private Room room; 
	/**
	 * Ranges from which doAddRooms draws the room's wake and sleep times, once for each call.
	 */
	private static Range wakeRange = new Range(6.75f, 7.1666667f);
	private static Range sleepRange = new Range(0, 0.5f);
	
	public CafeHouse(String name, float distance) {
		super(name, distance);
		GarlandPart garland = new GarlandPart("garland");
		garland.setDistance(245);
		garland.period = 2000;
		garland.offPhase = 0.1f;
		garland.frameFraction = 0.5f;
		garland.setStyle(1);
		add(garland);
	}
	
	@Override
	protected void doAddRooms() {
		room = new Room(myHouse, 2);
		room.wakeTime = RandomUtil.randomValue(wakeRange);
		room.sleepTime = RandomUtil.randomValue(sleepRange);
		room.addChild(new SimpleWindow(room, "w1"));
		room.addChild(new SimpleWindow(room, "w2"));
		
		door = new SimpleDoor(room);
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-03";
		// The enter point is given in unscaled units and multiplied by the vector scale, so it
		// tracks the drawing's scale.
		door.enterScreenPoint = new Point2(683f * getVectorScale(), 1119 * getVectorScale());
		door.getController().setMaxAngle(120);
		// Door swings up to 120 about pivot axis 2, the same setup as the other houses' doors.
		door.getController().setPivotAxis(2);
		room.addChild(door);
	}
}
