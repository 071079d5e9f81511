/*
 * Groups the fourth first-line house with a sign and two fence pieces, all at distance 245. The
 * house takes the area's visibility when added.
 */
package yo.lib.yogl.town.housing;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.landscape.parts.StaticObjectPart;

public class HouseFourArea extends LandscapePart {
	public HouseFourHouse house;
	public HouseFourArea() {
		super(null);
		house = new HouseFourHouse("first_line_house_4", 245);
		add(house);
		house.setVisible(isVisible());
		add(new StaticObjectPart("signForSale", 245));
		add(new StaticObjectPart("fence10", 245));
		add(new StaticObjectPart("fence11", 245));
	}
	
}
