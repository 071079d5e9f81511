/*
 * Adds three rooms, w1 to w3, all built as empty living rooms by the house's RoomFactory.
 */
package yo.lib.yogl.town.housing;

import yo.lib.yogl.town.house.RoomFactory;
import yo.lib.yogl.town.house.SimpleHousePart;

/**
 * Fourth house, up for sale: its rooms are empty, no door.
 */
public class HouseFourHouse extends SimpleHousePart {
	public HouseFourHouse(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = myHouse.getRoomFactory();
		f.livingEmpty("w1");
		f.livingEmpty("w2");
		f.livingEmpty("w3");
	}
}
