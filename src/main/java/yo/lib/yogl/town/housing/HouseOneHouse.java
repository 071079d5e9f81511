/*
 * Builds the first first-line house: a smoke part at construction, then five classic living rooms.
 * The room for w4 also holds the front door, with its sounds, a scaled enter point and an enter
 * radius of 8.
 */
package yo.lib.yogl.town.housing;

import rs.lib.display.Point2;

import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.town.house.Room;
import yo.lib.yogl.town.house.RoomFactory;
import yo.lib.yogl.town.house.SimpleDoor;
import yo.lib.yogl.town.house.SimpleHousePart;

public class HouseOneHouse extends SimpleHousePart {
	public SimpleDoor door;
	
	public HouseOneHouse(String name, float distance) {
		super(name, distance);
		Landscape.addHouseSmokePart(this, 100, 5, distance);
	}

	@Override
	protected void doAddRooms() {

		RoomFactory f = myHouse.getRoomFactory();
		f.livingClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
		f.livingClassic("w5");
		
		// This room is kept in a variable because the door is added to it.
		Room room = f.livingClassic("w4");

		door = new SimpleDoor(room);
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-02";
		door.enterScreenPoint = new Point2(57 * getVectorScale(), 1100 * getVectorScale());
		door.enterRadius = 8;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);
	}

}
