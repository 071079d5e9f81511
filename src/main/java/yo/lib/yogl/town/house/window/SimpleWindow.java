/*
 * Adds nothing to Window beyond forwarding the room and name.
 */
package yo.lib.yogl.town.house.window;

import yo.lib.yogl.town.house.Room;

/**
 * A plain window, one clip.
 */
public class SimpleWindow extends Window {
	public SimpleWindow(Room room, String name) {
		super(room, name);
	}
}
