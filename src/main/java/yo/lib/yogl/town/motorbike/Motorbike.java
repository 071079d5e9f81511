/*
 * Motorbike vehicle that carries up to one driver and one passenger as child display objects. Each
 * rider is placed at a seat point that the subclass constructor must set before selectDriver or
 * selectPassenger is called. tick moves the bike only in the RUN state, and taps cycle its
 * preferred speed.
 */
package yo.lib.yogl.town.motorbike;

import rs.lib.display.Point2;
import rs.lib.display.TouchInputEvent;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.town.Vehicle;
import yo.lib.yogl.town.car.CarColor;
import yo.lib.yogl.town.man.Man;
import yo.lib.yogl.town.street.StreetLife;

public class Motorbike extends Vehicle  {

	protected Point2 myDriverSitPoint;
	private Man myDriver;
	
	protected Point2 myPassengerSitPoint;
	private Man myPassenger;
	
	private int myTapCount = 0;
	
	public Motorbike(StreetLife streetLife, String symbolName) {
		super(streetLife, symbolName, 0.35f);
	}

	@Override
	public void doDispose() {
		// The bike owns its riders, so disposing it disposes both.
		if (myDriver != null) {
			myDriver.dispose();
			myDriver = null;
		}
		if (myPassenger != null) {
			myPassenger.dispose();
			myPassenger = null;
		}
		super.dispose();
	}
	
	@Override
	public void randomise() {
		super.randomise();
		
		// no color set yet, choose a random one
		if (myColor == -1)
			myColor = RandomUtil.pickRandomInt(CarColor.BUG);
	}

	@Override
	public void tick(float deltaTime) {
		super.tick(deltaTime);
		
		// Only the RUN state drives the bike; in any other state the bike neither accelerates nor moves
		// here.
		switch(myState) {
		case RUN:
			tickSpeed(deltaTime, myPreferredSpeed, myPreferredAcceleration);
			tickMotion(deltaTime);
			break;
		}
	}

	/**
	 * Selecting the current driver again does nothing; a different previous driver is disposed
	 * before the new one is placed at the driver seat and added as a child.
	 */
	public void selectDriver(Man m) {
		Man old = myDriver;
		if (old == m)
			return;
		if (old != null)
			old.dispose();
		
		myDriver = m;
		m.setX(myDriverSitPoint.x);
		m.setY(myDriverSitPoint.y);
		
		addChild(m);
	}
	
	public void selectPassenger(Man m) {
		Man old = myPassenger;
		if (old == m)
			return;
		if (old != null)
			old.dispose();
		
		myPassenger = m;
		m.setX(myPassengerSitPoint.x);
		m.setY(myPassengerSitPoint.y);
		
		addChild(m);
	}

	@Override
	protected void onTap(TouchInputEvent event) {
		super.onTap(event);
		
		// Taps cycle in threes: the first two taps of each cycle set half of xSpeed and the third
		// sets four times xSpeed. For example, with xSpeed 0.1 the taps give 0.05, 0.05 and then
		// 0.4.
		myPreferredSpeed = xSpeed;
		if ((myTapCount % 3) == 0) {
			myPreferredSpeed = xSpeed/2;
		}
		if ((myTapCount % 3) == 1) {
			myPreferredSpeed = xSpeed/2;
		}
		if ((myTapCount % 3) == 2) {
			myPreferredSpeed = xSpeed*4;			
		}
		myTapCount++;
	}
	
}
