/*
 * Moves a bike-riding man each tick by his xSpeed, and turns the bike's crank clip at the bike's
 * shatunRotationSpeed while he pedals. When his speed is positive, doStart gives an 80% chance of
 * alternating between pedalling and coasting every 2 to 8 seconds. The body animation plays only
 * while pedalling and while the script plays. When a target x is set, the ride ends on passing it
 * and snaps the man to that x. Only a finish without cancellation calls the man's exited.
 */
package yo.lib.yogl.town.bike;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.town.man.Man;
import yo.lib.yogl.town.man.ManBody;
import yo.lib.yogl.town.man.ManScript;

public class BikeRideScript extends ManScript {
	private DisplayObject myShatun;
	/**
	 * NaN means no target, so the ride never ends by itself.
	 */
	private float myTargetX = Float.NaN;
	private float myShatunRotationSpeed = 1;
	private Bike myBike;
	/**
	 * Holds the milliseconds until the next switch between pedalling and coasting; -1 means no
	 * switching.
	 */
	private float myCycleTimer = -1;
	private boolean myIsCycling = true;

	public BikeRideScript(Man man, Bike bike) {
		super(man);
		myBike = bike;
	}
	
	@Override
	protected void doStart() {
		DisplayObjectContainer bikeMc = myBike.getMc();
		myShatun = bikeMc.getChildByName("shatun");
		ManBody body = (ManBody)myMan.getBody();
		body.startAnimation();
		updateBodyPlay();
		if(Math.random() < 0.8 && myMan.getSpeed() > 0 * myMan.vectorScale * myMan.getScale()) scheduleCycleTimer();
	}
	
	@Override
	protected void doFinish() {
		if(myIsCancelled) return;
		myMan.exited();
	}

	@Override
	protected void doTick(float timeMs) {
		myCreature.setX(myCreature.getX() + myCreature.xSpeed * timeMs);
		if(myIsCycling) {
			myShatun.setRotation(myShatun.getRotation() + timeMs * myBike.shatunRotationSpeed);
		}
		float t = myCycleTimer;
		if(t != -1) {
			myCycleTimer -= timeMs;
			if(myCycleTimer < 0) {
				ManBody body = (ManBody)myMan.getBody();
				myIsCycling = !myIsCycling;
				updateBodyPlay();
				scheduleCycleTimer();
			}
		}
		if(Float.isNaN(myTargetX)) return;
		// Direction 1 moves toward smaller x. For example, with a target of 100, x going from 102
		// to 99 snaps to 100 and finishes.
		if(myCreature.getDirection() == 1) {			
			if(myCreature.getX() < myTargetX) {
				myCreature.setX(myTargetX);
				finish();
			}
		}
		else {
			if(myCreature.getX() > myTargetX) {
				myCreature.setX(myTargetX);
				finish();
			}
		}
	}

	private void scheduleCycleTimer() {
		if(myIsCycling)
			myCycleTimer = RandomUtil.randomFloat(2, 8) * 1000;
		else
			myCycleTimer = RandomUtil.randomFloat(2, 8) * 1000;
	}

	@Override
	protected void doPlay(boolean value) {
		if(myCreature.isDisposed()) return;
		updateBodyPlay();		
	}

	/**
	 * Plays the body only while the script plays and the man pedals, so coasting freezes the legs.
	 */
	private void updateBodyPlay() {
		myCreature.getBody().setPlay(myIsPlay && myIsCycling);
	}

	public void setTargetX(float value) {
		myTargetX = value;
	}

}
