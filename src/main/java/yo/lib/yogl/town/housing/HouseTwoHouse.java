/*
 * Builds the second first-line house: a smoke part and a blinking garland at construction.
 * doAddRooms then adds attic and living rooms, some with extra windows, and a front door on the
 * w10 room with its sounds and a scaled enter point.
 */
package yo.lib.yogl.town.housing;

import rs.lib.display.Point2;

import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.yogl.town.house.Room;
import yo.lib.yogl.town.house.RoomFactory;
import yo.lib.yogl.town.house.SimpleDoor;
import yo.lib.yogl.town.house.SimpleHousePart;
import yo.lib.yogl.town.house.window.SimpleWindow;

public class HouseTwoHouse extends SimpleHousePart {
	public SimpleDoor door;
	
	public HouseTwoHouse(String name, float distance) {
		super(name, distance);
		Landscape.addHouseSmokePart(this, 130, 0, distance);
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

		RoomFactory f = myHouse.getRoomFactory();
		Room r = f.atticClassic("w1");
		// The attic room made for w1 also gets window w2, so one room spans both windows.
		r.addChild(new SimpleWindow(r, "w2"));
		f.atticClassic("w3");
		
		f.livingClassic("w4");
		f.livingClassic("w5");
		// The rooms made for w6 and w8 each get one more window, w7 and w9, through windowClassic.
		f.windowClassic(f.livingClassic("w6"), "w7");
		f.windowClassic(f.livingClassic("w8"), "w9");
		

		Room room = f.livingClassic("w10");
		door = new SimpleDoor(room);
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-01";
		door.enterScreenPoint = new Point2(315 * getVectorScale(), 1103 * getVectorScale());
		// Where a route aims at this door with the 2 * enterRadius * (0.5 - random) spread, a
		// radius of 0 puts every man exactly at x = 315 scaled.
		door.enterRadius = 0;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);
	}

}
