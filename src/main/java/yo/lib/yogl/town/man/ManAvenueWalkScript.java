/*
 * Walks a man along an avenue in z toward a target z, moving x linearly with z, slowing behind
 * slower men and stopping before car streets when a vehicle would arrive first. doStart picks the
 * armature, finds the man ahead and the next car street, and subscribes to loop-complete and
 * avenue membership events; doFinish removes those listeners. Each WALK tick moves z unless that
 * would pass the man ahead, then checks the crossing, x and the big-threat flag; WAIT_VEHICLE
 * counts down a 500 ms timer and checks the vehicle again. The target z is checked after each
 * animation loop, or every tick when checkTargetOnTick is set.
 */
package yo.lib.yogl.town.man;

import dragonBones.Armature;

import java.util.List;

import rs.lib.DirectionUtil;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.actor.Actor;

import yo.lib.yogl.town.Vehicle;
import yo.lib.yogl.town.car.CarStreet;
import yo.lib.yogl.town.street.Avenue;
import yo.lib.yogl.town.street.Intersection;
import yo.lib.yogl.town.street.StreetLocation;

public class ManAvenueWalkScript extends ManScript {
	public boolean checkTargetOnTick = false;
	private static final int WALK = 1;
	private static final int WAIT_VEHICLE = 2;
	private int myState = WALK;
	private float myStartZ = Float.NaN;
	private float myTargetZ = Float.NaN;
	private float myStartX = Float.NaN;
	private float myTargetX = Float.NaN;
	private Armature myArmature;
	/**
	 * Countdown in tick time units while waiting for a vehicle; -1 when idle.
	 */
	private long myWaitVehicleTimer = -1;
	/**
	 * Speed of the slowest man ahead that is slower than the preferred speed; -1 when there is
	 * none.
	 */
	private float myBlockingSpeed = -1;
	private Avenue myAvenue;
	private CarStreet myNextVehicleStreet;
	/**
	 * Checkpoint z, 4 units inside the car street edge met first; NaN when no car street lies
	 * ahead.
	 */
	private float myNextVehicleStreetZ;

	/**
	 * controlPoint and onStep can finish the script, so each step is skipped once it is no longer
	 * running.
	 */
	private EventListener onLoopComplete = new EventListener() {
		@Override
		public void onEvent(Event e) {
			myMan.controlPoint();
			if (!myIsRunning) return;
			onStep();
			if (!myIsRunning) return;
		}
	};

	private EventListener onActorAdded = new EventListener() {

		@Override
		public void onEvent(Event event) {
			synchToSiblings();
		}

	};
	
	private EventListener onActorRemoved = new EventListener() {

		@Override
		public void onEvent(Event event) {
			synchToSiblings();
		}

	};

	public ManAvenueWalkScript(Man man, Avenue avenue) {
		super(man);
		myAvenue = avenue;
	}

	@Override
	protected void doStart() {
		myMan.setPreviousMan(null);
		String direction = (myMan.getDirection() == 3) ? "Back" : "Front";
		myMan.getBody().setAnimationName("walk");
		myArmature = myMan.getBody().selectArmature(direction);
		myStartX = myMan.getX();
		// An unset target x keeps x fixed at the start value.
		if (Float.isNaN(myTargetX)) myTargetX = myStartX;
		myStartZ = myMan.getZ();
		synchToSiblings();
		updateNextVehicleStreet();
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(myIsPlay);
		myArmature.addEventListener("loopComplete", onLoopComplete);
		myAvenue.onActorAdded.add(onActorAdded);
		myAvenue.onActorRemoved.add(onActorRemoved);
	}

	@Override
	protected void doFinish() {
		myMan.setPreviousMan(null);
		myArmature.removeEventListener("loopComplete", onLoopComplete);
		myArmature = null;
		myAvenue.onActorAdded.remove(onActorAdded);
		myAvenue.onActorRemoved.remove(onActorRemoved);
	}

	private void onStep() {
		if (myState == WALK) {
			if (!checkTargetOnTick) {
				checkTargetZ();
			}
		}
	}

	private void checkTargetZ() {
		if (Float.isNaN(myTargetZ)) {
			Logger.logSevere("myTargetZ is Float.NaN");
			return;
		}

		if (myMan.getDirection() == 4) {
			if (myMan.getZ() < myTargetZ) {
				myMan.setZ(myTargetZ);
				finish();
			}
		} else {
			if (myMan.getZ() > myTargetZ) {
				myMan.setZ(myTargetZ);
				finish();
			}
		}
	}

	@Override
	protected void doTick(float deltaTime) {
		if (myState == WALK) {
			float newZ = myMan.getZ() + myMan.zSpeed * deltaTime;

			Man previousMan = myMan.getPreviousMan();
			boolean collide = false;
			if (previousMan != null) {
				// Direction 3 walks toward larger z and other directions toward smaller z, so a
				// move that would reach or pass the man ahead is dropped; e.g. direction 3 with
				// the man ahead at z 100 and newZ 101 stays put.
				collide = (newZ > previousMan.getZ()) == (myMan.getDirection() == 3);
			}
			if (!collide) {
				myMan.setZ(newZ);
			}

			checkNextVehicleStreetCrossing();

			// X follows z linearly from start to target. When the target z equals the start z,
			// x goes to the target x.
			float t = myTargetZ == myStartZ ? 1 : (myMan.getZ() - myStartZ) / (myTargetZ - myStartZ);
			// E.g. start z 0, target z 200, current z 50 gives t 0.25, placing x a quarter of the
			// way from start x to target x.
			myMan.setX(myStartX + (myTargetX - myStartX) * t);

			float poiRadius = 30 * myMan.getLandscape().getVectorScale();

			List<StreetLocation> pois = myAvenue.pois;
			if (pois != null) {
				int n = pois.size();
				for (int i = 0; i < n; i++) {
					StreetLocation poi = pois.get(i);
					// The first POI that is a big threat within the radius decides the flag.
					boolean isBigThreat = poi.bigThreat;
					if (isBigThreat) {
						isBigThreat = Math.abs(newZ - poi.z) < poiRadius;
					}
					myMan.setBigThreat(isBigThreat);
					if (isBigThreat) break;
				}
			}
			if (checkTargetOnTick) {
				checkTargetZ();
			}
		} else if (myState == WAIT_VEHICLE) {
			// When the countdown passes zero the vehicle check runs again and either stays waiting
			// or crosses.
			myWaitVehicleTimer -= deltaTime;
			if (myWaitVehicleTimer < 0) {
				onWaitVehicleTimerFinish();
			}
		}

	}
	
	/**
	 * Among men in the same direction that are ahead (larger z for direction 3, smaller
	 * otherwise), the lowest speed below the preferred speed becomes the blocking speed and the
	 * nearest becomes the previous man; men at equal z are ignored. If the chosen man already has
	 * this man in his chain, the link is dropped so the chain cannot loop.
	 */
	private void synchToSiblings() {
		myBlockingSpeed = -1;
		Man prevMan = null;
		int n = myAvenue.getActors().size();
		for (int i = 0; i < n; i++) {
			Man man = (Man) myAvenue.getActors().get(i);
			if (myMan == man) continue;
			if (myMan.getDirection() == man.getDirection()) {
				if (man.getZ() == myMan.getZ()) continue;
				if ((man.getZ() > myMan.getZ()) == (myMan.getDirection() == 3)) 
				{
					if (man.getSpeed() < myMan.getPreferredSpeed())
					{
						if (myBlockingSpeed == -1 || man.getSpeed() < myBlockingSpeed)
						{
							myBlockingSpeed = man.getSpeed();
						}
					}
					if (prevMan != null) {				
						// Keeps the candidate nearer to this man: a smaller z for direction 3, a
						// larger z otherwise.
						if ((man.getZ() < prevMan.getZ()) != (man.getDirection() == 3)) continue;
					}
					prevMan = man;
				}
		  	}
		}
		if (myMan == prevMan) {
			Logger.logSevere("same man");
		}
		if (prevMan != null && prevMan.findInPreviousMen(myMan, 0)) {
			Logger.logSevere("myMan prev loop, myMan.z=" + myMan.getZ() + ", prev.z=" + prevMan.getZ());
			prevMan = null;
		}
		myMan.setPreviousMan(prevMan);
		updateSpeed();
	}

	/**
	 * zSpeed is recomputed so the movement in doTick uses the new speed.
	 */
	private void updateSpeed() {
		myMan.setSpeed(myMan.getPreferredSpeed());
		if (myBlockingSpeed != -1)
		{
			myMan.setSpeed(myBlockingSpeed);
		}
		myMan.updateZSpeed();
	}

	private void onWaitVehicleTimerFinish() {
		myWaitVehicleTimer = -1;
		if (myWaitVehicleTimer != -1) return;
		checkNextVehicleStreetCrossing();
	}

	private void enterState(int state) {
		if (myState == state) {
			return;
		} else {
			myState = state;
			updateTrackPlay();
		}
	}

	@Override
	protected void doPlay(boolean value) {
		if (myMan.isDisposed()) {
			return;
		}
		updateTrackPlay();
	}

	private void updateTrackPlay() {
		if (myMan.getBody() == null) {
			throw new RuntimeException();
		}
		// The walk animation stops while waiting for a vehicle, even when the script is playing.
		myMan.getBody().setPlay(!(myState == WAIT_VEHICLE) && myIsPlay);
	}

	public void setTargetZ(float value) {
		myTargetZ = value;
	}

	public void setTargetX(float value) {
		myTargetX = value;
	}


	/**
	 * Picks the nearest car street ahead, skipping the one just crossed. The checkpoint is z1 + 4
	 * for smaller-z walkers and z2 - 4 for direction 3; e.g. direction 3 at z 50 with z2 80 gives
	 * checkpoint 76, distance 26.
	 */
	private void updateNextVehicleStreet() {
		CarStreet oldvs = myNextVehicleStreet;
		myNextVehicleStreet = null;
		float df = Float.NaN;
		myNextVehicleStreetZ = Float.NaN;
		int n = myAvenue.intersections.size();
		Intersection intersection = null;
		for (int i = 0; i < n; i++) {
			intersection = myAvenue.intersections.get(i);
			if (!(intersection.street instanceof CarStreet)) continue;
			CarStreet tstreet = (CarStreet) intersection.street;
			if (oldvs == tstreet) continue;
			float tz = tstreet.z1 + 4;
			float td = myActor.getZ() - tz;
			if (myMan.getDirection() == 3) {
				tz = tstreet.z2 - 4;
				td = tz - myActor.getZ();
			}
			if (td >= 0) {
				if (Float.isNaN(df) || td < df) {
					myNextVehicleStreetZ = tz;
					myNextVehicleStreet = tstreet;
					df = td;
				}
			}
		}
	}

	private void checkNextVehicleStreetCrossing() {
		int d = DirectionUtil.getDirectionSign(myMan.getDirection());
		// A NaN checkpoint makes this comparison false, so with no car street ahead no check runs.
		if ((myMan.getZ() - myNextVehicleStreetZ) * d <= 0) {
			checkDangerVehicle();
		}
	}

	/**
	 * The man waits when the vehicle front would reach his x sooner than he can cover the street
	 * width plus 5 m; e.g. width plus margin 100 at zSpeed 0.05 gives t 2000, and a vehicle 60
	 * away at xSpeed 0.1 gives td 600, so he waits 500.
	 */
	private void checkDangerVehicle() {
		Vehicle vehicle = findClosestDangerVehicle(myNextVehicleStreet);
		if (vehicle != null) {
			float a = Math.abs(myNextVehicleStreet.z1 - myNextVehicleStreet.z2);
			a += myMan.getLandscape().pixelsPerMeter * 5;
			float d = DirectionUtil.getDirectionSign(vehicle.getDirection());
			float dx = d * ((myMan.getX())
					- (vehicle.getX() + vehicle.getBoundsWidth() * d / 2f));
			float t = Math.abs(a / myMan.zSpeed);
			float td = Math.abs(dx / vehicle.xSpeed);
			if (td < t) {
				enterState(WAIT_VEHICLE);
				myWaitVehicleTimer = 500;
				return;
			}
		}
		crossStreet();
	}

	private void crossStreet() {
		enterState(WALK);
		updateNextVehicleStreet();
	}

	/**
	 * Returns the nearest vehicle whose front is still approaching the man's x; a vehicle whose
	 * front has passed but whose rear has not is over his x and is returned at once.
	 */
	private Vehicle findClosestDangerVehicle(CarStreet vstreet) {
		Vehicle result = null;
		int n = vstreet.getActors().size();
		float closestD = Float.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			Actor actor = vstreet.getActors().get(i);
			if ((actor instanceof Vehicle)) {
				Vehicle vehicle = (Vehicle) actor;
				float direction = DirectionUtil.getDirectionSign(vehicle.getDirection());
				float d = myActor.getX() - (vehicle.getX() + vehicle.getBoundsWidth() * direction / 2f);
				d *= direction;
				if (d >= 0) {
					if (d < closestD) {
						closestD = d;
						result = vehicle;
					}
				} else {
					float d2 = direction * (myActor.getX() - (vehicle.getX() - vehicle.getBoundsWidth() * direction / 2f));
					if (d2 > 0) {
						result = vehicle;
						break;
					}
				}
			}
		}
		return result;
	}
	 
}
