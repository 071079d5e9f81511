/*
 * Differs from Door only in construction: the room plus null as Door's second argument.
 */
package yo.lib.yogl.town.house;

/**
 * The one door of a house: its clips ("door_day", "door_night", "door_back", "door_back_night")
 * are direct children of the house clip.
 */
public class SimpleDoor extends Door {
	public SimpleDoor(Room room) {
		super(room, null);
	}
}
