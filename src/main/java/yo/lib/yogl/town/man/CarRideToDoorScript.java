/*
 * Drives one car trip between a street door and the road, in one of two directions. On the HOME
 * path a car is spawned to stop at the door. The man then appears at the car and walks toward the
 * door, and a door script takes him inside. On the other path the man leaves through the door
 * while a car arrives, each after its own random delay. Once both are ready he walks to the car
 * and is removed there. Either path ends with a random wait before the car drives off and the
 * script finishes. myState, the ready flags and several millisecond countdowns are all advanced
 * from doTick and the event listeners.
 */
package yo.lib.yogl.town.man;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;

import yo.lib.yogl.town.car.Car;
import yo.lib.yogl.town.street.StreetDoorLocation;
import yo.lib.yogl.town.street.StreetDoorScript;
import yo.lib.yogl.town.street.StreetLife;
import yo.lib.yogl.town.street.StreetLocation;

public class CarRideToDoorScript extends Script {

	/**
	 * Values of myWhere; HOME takes the arrival path and any other value takes the departure path.
	 */
	public static final int HOME = 1;
	public static final int AWAY = 2;
	/**
	 * Values of myState: IDLE waits on countdowns, BOARDING moves the man along z, CABIN is passed
	 * through on entering the car, and CAR_WAIT_TO_START counts down to takeoff.
	 */
	public static final int IDLE = 1;
	public static final int BOARDING = 2;
	public static final int CABIN = 3;
	public static final int CAR_WAIT_TO_START = 4;
	private int myState = 0;
	private StreetLife myStreetLife;

	private StreetDoorLocation myDoorLocation;

	/**
	 * Set separately by the door-script finish and the car stop, in either order; departure
	 * boarding starts only once both are true.
	 */
	private boolean myIsManReadyForBoarding = false;
	private boolean myIsCarReadyForBoarding = false;
	private float myBoardingY1;
	private float myBoardingZ1;
	private float myBoardingZ2;
	private float myBoardingScale1;
	private float myBoardingY2;
	private float myBoardingScale2;
	/**
	 * Millisecond countdowns reduced by dt in doTick; each acts once when it reaches zero or less,
	 * and zero means inactive.
	 */
	private float myCarTakeoffDelay;
	private float myCarSpawnDelayMs;
	private float myManExitDelayMs;
	private float myNextDoorTryDelayMs;

	private Man myMan;
	private Car myCar;
	private int myWhere = HOME;

	public CarRideToDoorScript(Man man, StreetDoorLocation location, int where) {
		myMan = man;
		myDoorLocation = location;
		myWhere = where;
		myStreetLife = man.getStreetLife();
	}

	@Override
	protected void doStart() {
		// The script cancels itself if the street life detaches; doFinish removes this listener
		// again.
		myStreetLife.onDetach.add(onStreetLifeDetach);
		float vectorScale = myMan.getLandscape().getVectorScale();

		myState = IDLE;

		myBoardingY1 = 0;
		// Boarding height goes from 0 at the door end to 20 vector units at the car, and scale
		// drops to 70% of the man's starting scale.
		myBoardingY2 = 20 * vectorScale;
		myBoardingScale2 = myMan.getScale() * 0.7f;

		if (myWhere == HOME) {
			spawnCar();
		} else {
			// Each delay is a random 0 to 1000 ms, so the man or the car may come first.
			myManExitDelayMs = (float) (Math.random() * 1 * 1000);
			myCarSpawnDelayMs = (float) (Math.random() * 1 * 1000);
		}
	}

	@Override
	protected void doFinish() {
		myStreetLife.onDetach.remove(onStreetLifeDetach);

		if (myCar != null) {
			myCar.onPoiStop.remove(onCarPoiStop);
			myCar = null;
		}

		if (myMan != null) {
			// Only reached while the man is still held here; the cabin and home-door paths clear
			// myMan so he is not disposed twice.
			if (myMan.getStreetLife().isChild(myMan)) myMan.getStreetLife().removeActor(myMan);
			myMan.dispose();
			myMan = null;
		}

	}

	private void tryDoor() {
		if (!myDoorLocation.isBusy()) {
			startDoorScript();
		} else {
			// The door is in use, so the IDLE branch of doTick tries again after 5000 ms.
			myNextDoorTryDelayMs = 5000;
		}

	}

	private void startDoorScript() {
		StreetDoorScript doorScript = new StreetDoorScript(myDoorLocation, myMan);
		if (myWhere == HOME) {
			myMan.setDirection(3);
			doorScript.doorScript.z2 = myMan.getZ();
			doorScript.onFinishSignal.add(onDoorScriptFinish);
			runSubScript(doorScript);
		} else {
			myMan.selectStreetLocation(myDoorLocation);
			myMan.setDirection(4);
			// The man walks out to just before the road's z1, where departure boarding begins.
			doorScript.doorScript.z2 = myDoorLocation.road.z1 - 1;
			doorScript.onFinishSignal.add(onDoorScriptFinish);
			runSubScript(doorScript);
		}
	}

	private void validateBoarding() {
		boolean isReadyForBoarding = myIsCarReadyForBoarding && myIsManReadyForBoarding;
		if (!isReadyForBoarding) return;

		startAwayBoarding();
	}

	private void startHomeBoarding() {
		myState = BOARDING;
		myBoardingScale1 = myMan.getScale();
		// The man is placed at the car end (z2, raised and shrunk) and walks with direction 3 back
		// toward z1, so the interpolation in doTick grows him to full size.
		myBoardingZ1 = myDoorLocation.road.z1 - 1;
		myBoardingZ2 = myCar.getZ() + 0.1f;

		myMan.updateZSpeed();
		myMan.setX(myDoorLocation.x);
		myMan.setZ(myBoardingZ2);
		myMan.setY(myBoardingY2);
		myMan.setScale(myBoardingScale2);
		myMan.setDirection(3);
		myMan.getBody().selectArmature("Back");
		myMan.getBody().setAnimationName("walk");
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(true);

		if (!myMan.getStreetLife().isChild(myMan)) myMan.getStreetLife().addActor(myMan);
	}

	private void startAwayBoarding() {
		myState = BOARDING;

		// Boarding starts wherever the door script left him.
		myBoardingZ1 = myMan.getZ();
		myBoardingZ2 = myCar.getZ() + 0.1f;
		myMan.getBody().setAnimationName("walk");
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(true);
		myMan.setBigThreat(true);

		myBoardingScale1 = myMan.getScale();

	}

	private void spawnCar() {
		Car car = myMan.getStreetLife().getCarsController().getFactory().randomise();
		myCar = car;

		StreetLocation streetLocation = new StreetLocation();
		// The car starts on lane 0 of the door's car street with the door as its stop;
		// onCarPoiStop fires when it gets there.
		streetLocation.lane = myDoorLocation.carStreet.lanes[0];
		streetLocation.anchor = 1;

		car.setStreetLocation(streetLocation);
		car.setPoi(myDoorLocation);
		car.onPoiStop.add(onCarPoiStop);

		car.start();
	}

	@Override
	protected void doTick(float dt) {
		if (myState == IDLE) {
			if (myManExitDelayMs > 0) {
				myManExitDelayMs -= dt;
				if (myManExitDelayMs <= 0) tryDoor();
			}

			if (myCarSpawnDelayMs > 0) {
				myCarSpawnDelayMs -= dt;
				if (myCarSpawnDelayMs <= 0) spawnCar();
			}

			if (myNextDoorTryDelayMs > 0) {
				myNextDoorTryDelayMs -= dt;
				if (myNextDoorTryDelayMs <= 0) tryDoor();
			}
			return;
		} else if (myState == BOARDING) {
			// Direction 3 stops at z1 and hands over to the door; direction 4 stops at z2 and
			// enters the car.
			float dz = myMan.zSpeed * dt;
			float endZ = myMan.getZ() + dz;
			if (myMan.getDirection() == 3 && endZ >= myBoardingZ1) {
				endZ = myBoardingZ1;
				myState = IDLE;
				tryDoor();
			} else if (myMan.getDirection() == 4 && endZ <= myBoardingZ2) {
				myState = CABIN;
				myMan.getBody().stopAnimation();
				handleCabinEnter();
				return;
			}

			// Interpolate height and scale by progress between the boarding z points
			float r = (myMan.getZ() - myBoardingZ1) / (myBoardingZ2 - myBoardingZ1);
			// With vectorScale 1, at r = 0.5 the man is 10 units high and his scale is 0.85 of the
			// starting value.
			float y = myBoardingY1 + (myBoardingY2 - myBoardingY1) * r;
			myMan.setY(y);
			float s = myBoardingScale1 + (myBoardingScale2 - myBoardingScale1) * r;
			myMan.setScale(s);

			// z is updated after interpolating, so r uses the z from the previous tick.
			myMan.setZ(endZ);
		}

		if (myState == CAR_WAIT_TO_START) {
			myCarTakeoffDelay -= dt;
			// The car is restarted only if it still exists, and the script finishes either way.
			if (myCarTakeoffDelay <= 0) {
				myState = IDLE;

				if (!myCar.isDisposed()) {
					myCar.start();
				}
				
				finish();
			}
		}
	}

	private void handleCabinEnter() {
		// The man must be a street-life child here; he was added either by the door script or in
		// startHomeBoarding.
		if (!myMan.getStreetLife().isChild(myMan)) throw new RuntimeException("Man doesn't belong to StreetLife");

		myMan.getStreetLife().removeActor(myMan);
		myMan.dispose();
		myMan = null;

		myState = CAR_WAIT_TO_START;

		myCarTakeoffDelay = randomiseCarTakeoffDelay();
	}

	private float randomiseCarTakeoffDelay() {
		// A random 500 to 2500 ms.
		return (float) ((Math.random() * 2 + 0.5) * 1000);
	}

	private EventListener onStreetLifeDetach = new EventListener() {
		@Override
		public void onEvent(Event event) {
			cancel();
		}
	};

	private EventListener onDoorScriptFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			StreetDoorScript script = (StreetDoorScript) ((ScriptEvent) event).script;
			// A cancelled door script leaves the ride as it is.
			if (script.isCancelled()) return;

			if (myWhere == HOME) {
				myState = CAR_WAIT_TO_START;
				myCarTakeoffDelay = randomiseCarTakeoffDelay();
				// The man is released without being disposed, so doFinish leaves him alone.
				myMan = null;
			} else {
				myIsManReadyForBoarding = true;
				validateBoarding();
			}
		}
	};

	private EventListener onCarPoiStop = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myWhere == HOME) {
				startHomeBoarding();
			} else {
				myIsCarReadyForBoarding = true;
				validateBoarding();
			}
		}
	};
}
