/*
 * Builds preset rooms for one House. Each Room constructor registers the room with the house; the
 * factory then names it, may give its light a visited style, and adds SimpleWindow children.
 */
package yo.lib.yogl.town.house;

import yo.lib.yogl.town.house.window.ClassicWindowBox;
import yo.lib.yogl.town.house.window.SimpleWindow;
import yo.lib.yogl.town.house.window.Window;

public class RoomFactory {
	
	/**
	 * Passed to setVisitedStyle: a 0.6 chance that the room starts visited, and a 1,500,000 ms cap
	 * that scales each random toggle delay.
	 */
	public static final float VISITED_CHANCE_1 = 0.6f;
	public static final long VISITED_DELAY_MS_1 = 1500000l;

	private House myHouse;

	public RoomFactory(House house) {
		myHouse = house;
	}
	
	public Window addSimpleWindow(Room room, String instanceName) {
		SimpleWindow window = new SimpleWindow(room, instanceName);
		room.addChild(window);
		return window;
	}
	
	// CLASSIC SET
	
	public Room livingClassic() {
		return livingClassic(null);
	}

	public Room livingClassic(String instanceName) {
		Room room = new Room(myHouse, Room.TYPE_LIVING);
		room.name = instanceName;
		room.light.setVisitedStyle(VISITED_CHANCE_1, VISITED_DELAY_MS_1);
		// With no name, no window is added, so livingClassic() builds a room with no window.
		if (instanceName != null) {
			windowClassic(room, instanceName);
		}
		return room;
	}
	
	public SimpleWindow windowClassic(Room room, String instanceName) {
		SimpleWindow window = new SimpleWindow(room, instanceName);
		room.addChild(window);
		new ClassicWindowBox(window);
		return window;
	}

	/**
	 * An attic is built exactly like livingEmpty.
	 */
	public Room atticClassic(String instanceName) {
		return livingEmpty(instanceName);
	}
	
	public Room livingEmpty(String instanceName) {
		Room room = new Room(myHouse, Room.TYPE_LIVING);
		room.name = instanceName;
		room.light.setVisitedStyle(VISITED_CHANCE_1, VISITED_DELAY_MS_1);
		if (instanceName != null) {
			room.addChild(new SimpleWindow(room, instanceName));
		}
		return room;
	}
	
	/**
	 * No visited style is set, so the light's chance stays NaN and its visited flag never toggles.
	 */
	public Room oneWindow(String instanceName, int type) {
		Room room = new Room(myHouse, type);
		room.name = instanceName;
		room.addChild(new SimpleWindow(room, instanceName));
		return room;
	}

}
