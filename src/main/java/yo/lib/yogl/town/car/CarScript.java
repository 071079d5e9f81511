/*
 * Base script that keeps its actor typed as a Car for subclasses.
 */
package yo.lib.yogl.town.car;

import rs.lib.actor.ActorScript;

public class CarScript extends ActorScript {

	protected Car myCar;
	
	public CarScript (Car car) {
		super(car);
		
		myCar = (Car) getActor();
	}

	public Car getCar () {
		return myCar;
	}
}
