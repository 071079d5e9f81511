/*
 * Builds an airfield landscape from a static "runaway_mc" object plus car and plane traffic
 * layers, and exposes the plane layer so callers can start flights.
 */
package yo.lib.yogl.airport;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.landscape.parts.StaticObjectPart;

public class AirfieldPart extends LandscapePart {
	private final PlaneTrafficPart planes;
	
	public AirfieldPart() {
		StaticObjectPart runaway = new StaticObjectPart("runaway_mc", 200);
		this.add(runaway);
		
		LandscapePart cars = new CarsPart("cars", "ground_mc");
		// Cars and planes get the same vertical offset of 865, so both layers share one baseline.
		cars.vectorY = 865;
		this.add(cars);
		
		this.planes = new PlaneTrafficPart("planes", "ground_mc");
		this.planes.vectorY = 865;
		this.add(this.planes);
	}
	
	public PlaneTrafficPart getPlanes() {
		return planes;
	}
}
