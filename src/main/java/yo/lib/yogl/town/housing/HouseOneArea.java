/*
 * Groups the first first-line house with a bush, a fence and three thuyas, all at distance 245.
 * The house takes the area's current visibility when it is added.
 */
package yo.lib.yogl.town.housing;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.landscape.parts.StaticObjectPart;

public class HouseOneArea extends LandscapePart {
	public HouseOneHouse house;
	public HouseOneArea() {
		super(null);
		house = new HouseOneHouse("first_line_house_1", 245);
		add(house);
		house.setVisible(isVisible());
		add(new StaticObjectPart("bush1", 245));
		add(new StaticObjectPart("fence1", 245));
		add(new StaticObjectPart("thuya1", 245));
		add(new StaticObjectPart("thuya2", 245));
		add(new StaticObjectPart("thuya3", 245));
	}
	
}
