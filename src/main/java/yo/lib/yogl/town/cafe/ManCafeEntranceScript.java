/*
 * Walks a man between the street and a cafe chair. Direction 3 marks the chair busy, walks to the
 * chair's x and z, then shows a profile walk pose for 500 ms, snaps to the seat position and
 * finishes, after which doFinish starts ManCafeScript. Direction 4 puts the man at the chair,
 * pauses 500 ms, then walks to the road's z1; when that walk ends it frees the chair and finishes.
 * doTick drives the pause, and onWalkFinish handles the end of either walk.
 */
package yo.lib.yogl.town.cafe;

import dragonBones.animation.Animation;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;

import yo.lib.yogl.town.man.Man;
import yo.lib.yogl.town.man.ManScript;
import yo.lib.yogl.town.man.ManVerticalWalkScript;
import yo.lib.yogl.town.street.Street;

public class ManCafeEntranceScript extends ManScript {
	public static final int IDLE = 0;
	public static final int WALK = 1;
	public static final int PAUSE = 2;
	
	private CafeChairLocation myLocation;
	// 3 - walking into the cafe, 4 - walking out of it
	private int myDirection;
	private int myState = IDLE;
	private Script myWalkScript;
	/**
	 * -1 means no pause is pending; otherwise milliseconds left, counted down by timeSpan.
	 */
	private long myPauseTimer = -1;
	
	private EventListener onWalkFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The listener removes itself first, so a later finish of the same walk script cannot
			// call it again.
			myWalkScript.onFinishSignal.removeListener(this);
			
			// A cancelled walk leaves the chair and state as they are.
			if (myWalkScript.isCancelled()) return;
			
			if (myDirection == 3) {
				myState = PAUSE;
				myPauseTimer = 500;
				myMan.getBody().selectArmature("Profile");
				Animation animation = myMan.getBody().getCurrentArmature().getAnimation();
				myMan.getBody().stopAnimation();
				animation.gotoAndStop("walk");
				myMan.setDirection(myLocation.direction);
			}
			else {
				if (!myLocation.isBusy()) Logger.logSevere("ManCafeEntranceScript.onWalkFinish(), the chair is NOT busy");
				myLocation.setBusy(false);
				myMan.setBigThreat(false);
				finish();
			}
		}
	};
	
	public ManCafeEntranceScript(Man man, CafeChairLocation location, int direction) {
		super(man);
		myLocation = location;
		myDirection = direction;
	}

	@Override
	protected void doStart() {
		if (myDirection == 3) {
			if (myLocation.isBusy()) Logger.logSevere("ManCafeEntranceScript.doStart(), the chair is busy");
			// The chair is taken when the approach starts, so the busy flag already holds while
			// the man walks.
			myLocation.setBusy(true);
			myMan.setBigThreat(true);
			myMan.streetLocation = myLocation;
			myMan.setDirection(myDirection);
			ManVerticalWalkScript script = new ManVerticalWalkScript(myMan);
			script.checkTargetOnTick = true;
			script.setTargetX(myLocation.x);
			script.setTargetZ(myLocation.z);
			myState = WALK;
			myWalkScript = script;
			myWalkScript.onFinishSignal.addListener(onWalkFinish);
			runSubScript(script);
		}
		else if (myDirection == 4) {
			myMan.setX(myLocation.x);
			myMan.setY(0);
			myMan.setZ(myLocation.z);
			myMan.getBody().selectArmature("Profile");
			myMan.getBody().getCurrentArmature().getAnimation().gotoAndStop("walk");
			myState = PAUSE;
			myPauseTimer = 500;
		}
		else {
			Logger.logSevere("Unexpected man direction");
		}
	}
	
	@Override
	protected void doFinish() {
		// A cancelled entrance does not seat the man.
		if (myIsCancelled) return;
		
		if (myDirection == 3) {
			ManCafeScript script = new ManCafeScript(myMan, myLocation);
			myMan.runScript(script);
		}
	}

	
	@Override
	protected void doTick(float timeSpan) {
		if (myPauseTimer != -1) {
			myPauseTimer -= timeSpan;
			// For example, with 500 ms and 16 ms ticks the value reaches 4 after 31 ticks and -12
			// on the 32nd, so the pause ends then.
			if (myPauseTimer < 0) {
				myPauseTimer = -1;
				onPause();
			}
		}
	}
	
	private void onPause() {
		if (myDirection == 3) {
			myMan.setScreenX(myLocation.seatX);
			myMan.setScreenY(myLocation.seatY);
			finish();
		}
		else {
			myMan.setDirection(4);
			myState = ManCafeEntranceScript.WALK;
			
			ManVerticalWalkScript script = new ManVerticalWalkScript(myMan);
			myWalkScript = script;
			script.checkTargetOnTick = true;
			script.setTargetX(myLocation.x);
			// The exit walk goes straight from the chair's x to the road's z1.
			script.setTargetZ(((Street)myLocation.road).z1);

			script.onFinishSignal.addListener(onWalkFinish);
			runSubScript(script);
		}
	}

}
