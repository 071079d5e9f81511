/*
 * Moves a man into a house through a door, or out of it, depending on his direction. With
 * direction 3 he walks up to the door's entry depth. He is then reparented into the door, and
 * after 2 s he is removed and exited() is called. With direction 4 he waits 100 ms inside the
 * door, is moved to the street at the entry point and walks to z2. The door location stays busy
 * from start to finish, and the door is opened at start. It is closed again at the end of either
 * walk.
 */
package yo.lib.yogl.town.man;

import dragonBones.Armature;

import rs.lib.Logger;
import rs.lib.display.Point2;
import rs.lib.event.EventListener;
import rs.lib.event.Event;
import rs.lib.view.box.ActorSizer;

import yo.lib.yogl.town.house.Door;
import yo.lib.yogl.town.street.DoorLocation;

public class DoorScript extends ManScript {

	/**
	 * If set before start, this direction is applied to the man; otherwise his current direction
	 * picks the path.
	 */
	public int direction = -1;
	public float z1 = Float.NaN;
	/**
	 * Target depth of the outward walk; the caller must set it before an exit runs, since NaN is
	 * the default.
	 */
	public float z2 = Float.NaN;

	public static final int WALK = 2;
	public static final int ENTERING = 3;
	public static final int ENTERED = 4;
	public static final int IDLE_EXIT = 5;
	public static final int EXITED = 6;
	private int myState = 0;
	private float myEnteringTimer = 0f;
	private float myExitingTimer = 0f;
	private ManVerticalWalkScript myWalkScript;
	private Door myDoor;
	private DoorLocation myLocation;
	private Point2 myTempPoint = new Point2();
	private Armature myArmature;

	public DoorScript(Man man, DoorLocation location) {
		super(man);

		myLocation = location;
		myDoor = location.door;
	}

	@Override
	protected void doStart() {
		if (direction != -1) {
			myMan.setDirection(direction);
		}

		Door door = myDoor;

		// Outside test mode a detached door is reported and the script does nothing more.
		if (!door.isAttached()) {
			String msg = "door is not attached, man.disposed=" + myMan.isDisposed() + ", house.attached=" + door.getHouse().isAttached();
			if (Logger.testMode) {
				throw new RuntimeException(msg);
			} else {
				Logger.failWith(msg);
				return;
			}
		}

		myMan.setBigThreat(true);
		door.setOpened(true);
		// Marks the location busy for the whole run; doFinish clears it even on cancel.
		myLocation.setBusy(true);
		myMan.getBody().setAnimationName("walk");

		if (myMan.getDirection() == 3) {
			myMan.setOutside(true);
			// The entry depth comes from projecting the door's entry screen y into z.
			z1 = myMan.getProjector().project(door.enterScreenPoint.y);

			ManVerticalWalkScript script = new ManVerticalWalkScript(myMan);
			script.checkTargetOnTick = true;
			script.setTargetX(myMan.getX());
			script.setTargetZ(myMan.getProjector().project(door.enterScreenPoint.y));
			myState = WALK;
			myWalkScript = script;
			script.onFinishSignal.add(onWalkFinish);
			runSubScript(script);
		}

		if (myMan.getDirection() == 4) {
			myArmature = myMan.getBody().selectArmature("Front");

			myExitingTimer = 0;
			myState = IDLE_EXIT;
			myMan.setOutside(false);
			myMan.getBody().stopAnimation();
			myMan.getBody().setPlay(false);
		}

		myMan.updateZSpeed();
	}

	@Override
	protected void doFinish() {
		Door door = myDoor;

		if (!myLocation.isBusy()) Logger.logSevere("DoorScript.doStart(), the door is NOT busy");
		myLocation.setBusy(false);

		if (myIsCancelled) return;

		myMan.setBigThreat(false);
		// On finish the door is closed here only if the man has been disposed.
		if (door.isOpened() && myMan.isDisposed()) {
			door.setOpened(false);
		}

		if (myState == ENTERED) {
			myMan.exited();
		}
	}

	@Override
	protected void doTick(float dt) {
		if (myDoor.isDisposed()) {
			Logger.logSevere("DoorScript.doTick(), the door is already disposed");
			return;
		}

		if (myState == ENTERING) {
			myEnteringTimer += dt;
			// After 2000 ms inside the door the man is removed and the script ends as ENTERED.
			if (myEnteringTimer > 2000) {
				myState = ENTERED;
				myDoor.removeActor(myMan);
				finish();
			}
		}

		if (myState == IDLE_EXIT) {
			myExitingTimer += dt;
			// A 100 ms pause inside the door before the man steps out.
			if (myExitingTimer > 100) {
				myState = WALK;
				myMan.setOutside(true);
				myDoor.removeActor(myMan);
				myMan.getStreetLife().addActor(myMan);

				myMan.setZ(myMan.getProjector().project(myDoor.enterScreenPoint.y));
				// x is spread across the door's width; for example, with enterRadius 10 and a
				// random value of 0.2 the offset is 10 × 2 × 0.3 = +6, and the range is
				// ±enterRadius.
				myMan.setScreenX((float) (myDoor.enterScreenPoint.x + myDoor.enterRadius * 2 * (0.5 - Math.random())));
				myMan.setScreenY(myDoor.enterScreenPoint.y);
				myMan.setDirection(4);

				ManVerticalWalkScript script = new ManVerticalWalkScript(myMan);
				script.checkTargetOnTick = true;
				script.setTargetX(myMan.getX());
				script.setTargetZ(z2);
				myWalkScript = script;
				script.onFinishSignal.add(onWalkFinish);
				runSubScript(script);
			}
		}

	}

	private EventListener onWalkFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The listener is removed before the cancel check, so each walk reports at most once.
			myWalkScript.onFinishSignal.remove(onWalkFinish);
			if (myWalkScript.isCancelled()) return;
			if (myMan.getDirection() == 3) {
				// The man is placed 2 past the entry depth before being moved into the door.
				myMan.setZ(z1 + 2);
				myState = ENTERING;
				myMan.setOutside(false);
				myEnteringTimer = 0;

				// Move the man into the door's local coordinates
				Point2 p = myTempPoint;
				Point2 globalPoint = ActorSizer.localToGlobal(myMan, p);
				Point2 localPoint = ActorSizer.globalToLocal(myDoor.getCurrentMc(), globalPoint);
				myMan.setDobX(localPoint.x);
				myMan.setDobY(localPoint.y);

				if (myMan.getStreetLife().isChild(myMan)) myMan.getStreetLife().removeActor(myMan);

				myDoor.addActor(myMan);
				myDoor.setOpened(false);

			} else {
				myMan.setZ(z2);
				myState = EXITED;
				myMan.getBody().stopAnimation();
				myMan.setOutside(true);
				myDoor.setOpened(false);
				finish();
			}
		}

	};

	@Override
	protected void doPlay(boolean play) {
		if (myMan.isDisposed()) return;

		// The body animates only while walking or entering, and stays still during the exit pause.
		myMan.getBody().setPlay(play && (myState == WALK || myState == ENTERING));
	}

	public int getState() {
		return myState;
	}

	public Door getDoor() {
		return myDoor;
	}
}
