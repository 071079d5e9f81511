/*
 * Adds a smoke part in the constructor, then in doAddRooms an attic and four classic living rooms,
 * the last with a door. The door field stays null until rooms are added.
 */
package yo.lib.yogl.town.housing;

import rs.lib.display.Point2;

import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.town.house.Room;
import yo.lib.yogl.town.house.RoomFactory;
import yo.lib.yogl.town.house.SimpleDoor;
import yo.lib.yogl.town.house.SimpleHousePart;

/**
 * Third house: chimney smoke, classic living rooms and a door on room w5.
 */
public class HouseThreeHouse extends SimpleHousePart {
	public SimpleDoor door;

	public HouseThreeHouse(String name, float distance) {
		super(name, distance);
		Landscape.addHouseSmokePart(this, 110, 0, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = myHouse.getRoomFactory();
		f.atticClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
		f.livingClassic("w4");

		Room room = f.livingClassic("w5");
		door = new SimpleDoor(room);
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-02";
		// The entry point is given in vector units and scaled: with vector scale 0.5 it becomes
		// (429, 551.5).
		door.enterScreenPoint = new Point2(858 * getVectorScale(), 1103 * getVectorScale());
		door.enterRadius = 0;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);
	}
}
