/*
 * Groups the cafe building with its chairs and tables into one landscape part, all at distance
 * 245. The cafe takes the area's current visibility when it is added.
 */
package yo.lib.yogl.town.housing;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.landscape.parts.StaticObjectPart;

public class CafeArea extends LandscapePart {
	public CafeHouse cafe;
	public CafeArea() {
		super(null);
		cafe = new CafeHouse("cafe", 245);
		add(cafe);
		cafe.setVisible(isVisible());
		add(new StaticObjectPart("cafeChair1", 245));
		add(new StaticObjectPart("cafeChair2", 245));
		add(new StaticObjectPart("cafeTable1", 245));
		add(new StaticObjectPart("cafeChair3", 245));
		add(new StaticObjectPart("cafeChair4", 245));
		add(new StaticObjectPart("cafeTable2", 245));
	}
	
}
