/*
 * Drives a creature walking sideways on its "Profile" armature with the walk animation. Start
 * turns the creature toward an optional target X and listens for the armature's loop-complete
 * event. Each tick moves X by xSpeed times deltaTime and eases speed toward targetSpeed. The
 * target check runs every tick when checkTargetOnTick is set, otherwise once per completed
 * animation loop. Reaching or passing the target snaps X onto it and finishes the script.
 */
package yo.lib.yogl.town.creature;

import dragonBones.Armature;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

public class ProfileWalkScript extends CreatureScript {
	private Armature myArmature;
	private EventListener onLoopComplete = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myCreature.controlPoint();
			if (!myIsRunning) return;
			onStep();
			if (!myIsRunning) return;
		}
	};
	public boolean checkTargetOnTick = false;
	
	private float myTargetX = Float.NaN;

	
	public ProfileWalkScript (Creature creature) {
		super(creature);
	}
	
	@Override
	protected void doStart () {
		myCreature.getBody().setAnimationName("walk");
		myArmature = myCreature.getBody().selectArmature("Profile");
		
		// Direction 2 is chosen when the target lies to the right, 1 otherwise; a NaN target keeps
		// the current direction.
		if (!Float.isNaN(myTargetX)) myCreature.setDirection(myTargetX > myCreature.getX() ? 2 : 1);
		myCreature.updateXSpeed();
		myCreature.getBody().startAnimation();
		myCreature.getBody().setPlay(isPlay());
		// Registered last, after the animation starts; doFinish removes this same listener.
		myArmature.addEventListener("loopComplete", onLoopComplete);
	}
	
	@Override
	protected void doFinish () {
		myArmature.removeEventListener("loopComplete", onLoopComplete);
		// A cancelled script leaves the body's play state as it is.
		if (isCancelled())
			return;
		myCreature.getBody().setPlay(false);
	}
	
	private void onStep () {
		// When checkTargetOnTick is set, doTick already does the check, so the loop-complete path
		// skips it.
		if (checkTargetOnTick)
			return;
		checkTargetX();
	}
	
	private void checkTargetX () {
		if (Float.isNaN(myTargetX))
			return;
		// direction 1 - walking left, otherwise walking right
		if (myCreature.getDirection() == 1) {
			if (myCreature.getX() < myTargetX) {
				myCreature.setX(myTargetX);
				finish();
			}
		}
		else if (myCreature.getX() > myTargetX) {
			myCreature.setX(myTargetX);
			finish();
		}
	}

	@Override
	protected void doTick (float deltaTime) {
		myCreature.setX(myCreature.getX() + myCreature.xSpeed * deltaTime);

		if (!Float.isNaN(myCreature.targetSpeed)) {
			float speedDif = myCreature.getSpeed() < myCreature.targetSpeed
					? myCreature.acceleration
					: -myCreature.acceleration;
			speedDif *= deltaTime;
			// The product stays positive only while the step falls short of targetSpeed. For
			// example, speed 1, target 2 and step 0.5 give (2 - 1.5) * 0.5 > 0, so speed becomes
			// 1.5. A step that would reach or overshoot is clamped to the target, and targetSpeed
			// becomes NaN so easing stops.
			if ((myCreature.targetSpeed - (myCreature.getSpeed() + speedDif)) * speedDif > 0) {
				myCreature.setSpeed(myCreature.getSpeed() + speedDif);
			}
			else {
				myCreature.setSpeed(myCreature.targetSpeed);
				myCreature.targetSpeed = Float.NaN;
			}
			myCreature.updateXSpeed();
		}
		
		if (checkTargetOnTick)
			checkTargetX();
	}

	@Override
	protected void doPlay (boolean value) {
		if (myCreature.isDisposed())
			return;
		myCreature.getBody().setPlay(value);
	}

	public void setTargetX (float value) {
		myTargetX = value;
	}
}
