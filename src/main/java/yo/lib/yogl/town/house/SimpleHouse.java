/*
 * Adds nothing to House; its constructor only forwards the landscape.
 */
package yo.lib.yogl.town.house;

import yo.lib.yogl.stage.landscape.Landscape;

/**
 * A house of a SimpleHousePart: rooms built with its RoomFactory, no extras.
 */
public class SimpleHouse extends House {
	public SimpleHouse(Landscape landscape) {
		super(landscape);
	}
}
