/*
 * Drives a car along its street lane as a small state machine advanced by tick. In RUN, tick
 * starts from the car's preferred speed and acceleration and lowers or steepens them for a tap
 * stop request, a target POI and the gap to the car ahead, then moves the car. In STOPPED, it
 * counts down the honk delay and the restart delay. start() finds the nearest car ahead in the
 * same direction and listens to that car's onStart, so a queue of cars restarts one after another.
 * doFindVacantX moves a spawn position back until it clears the other cars, and updateLight tints
 * the cabin, flasher and beacon.
 */
package yo.lib.yogl.town.car;

import java.util.ArrayList;

import rs.lib.DirectionUtil;
import rs.lib.Range;
import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.TouchInputEvent;
import rs.lib.actor.Actor;
import rs.lib.actor.ActorEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.effects.beaconLight.BeaconLight;
import yo.lib.yogl.town.Vehicle;
import yo.lib.yogl.town.street.Street;
import yo.lib.yogl.town.street.StreetLife;
import yo.lib.yogl.town.street.StreetLocation;

public class Car extends Vehicle {
	public static final float SYMBOL_SCALE					= 0.85f;
	public static final int BLUE_FLASHER_COLOR				= 0x70A6FF;
	public static final int RED_FLASHER_COLOR				= 0xFF4E4A;
	/**
	 * Type of the event sent through onPoiStop once the car has passed its POI.
	 */
	public static final String EVENT_POI_STOP				= "poiStop";
	
	protected BeaconLight myBeaconLight;
	
	// car which passed before this car started its ride
	private Car myPreviousCar;
		
	// reschedules the start when the previous car starts
	private EventListener onPreviousCarStart = new EventListener() {

		@Override
		public void onEvent(Event event) {
			// Only a stopped car reschedules: 20% restart on the next tick, otherwise after 0–2000
			// ms, and in 1% of those cases after 5–15 s instead.
			if (myState == STOPPED) {
				if (Math.random() < 0.2) myStartDelayMs = 0;
				else {
					// delay in ms
					myStartDelayMs = (long) (Math.random() * 2000);
					if (Math.random() < 0.01) myStartDelayMs = (long) ((Math.random() * 10 + 5) * 1000);
				}
			}
		}
		
	};

	public Signal onPoiStop = new Signal();
	
	/**
	 * A tapped car stays stopped for 60–90 s before it restarts itself.
	 */
	private static final Range MANUAL_STOP_RANGE = new Range(60000, 90000);
	
	private boolean myIsStopRequested = false;
	/**
	 * -1 means no restart is pending; a value of 0 or more is counted down in STOPPED.
	 */
	private long myStartDelayMs = -1;
	private long myRequestedStopDelayMs = -1;
	private StreetLocation myPoi;
	/**
	 * NaN means no POI target; tick tests it with isNaN.
	 */
	private float myPoiX = Float.NaN;
	/**
	 * -1 means no honk is pending.
	 */
	private long myPreviousCarStopHonkToleranceMs = -1;
	
	// the distance to stop
	private float mySafeStopDistance = 0;
	
	// the distance to drive
	private float mySafeDriveDistance = 0;
		
	private ArrayList<Car> myTempCars = new ArrayList<Car>();
	
	private boolean myIsBeaconOn = false;
	
	protected int myFlasherColor = -1;
	protected float[] myTempColorTransform = ColorTransforms.create();
	
	
	
	public Car (StreetLife streetLife, String identityName) {
		super(streetLife, identityName, SYMBOL_SCALE);
		
		float s = getLandscape().getVectorScale();
		
		// Random per car: stop gap 20–100 and drive gap 50–100, both times the vector scale.
		mySafeStopDistance = (float) ((20 + 80 * Math.random()) * s);
		mySafeDriveDistance = (float) ((50 + 50 * Math.random()) * s);
		
		setGroundLightPoint(35, 12);
	}

	@Override
	public void doDispose() {
		// Detach from the car ahead so it no longer calls back into a disposed car.
		if (myPreviousCar != null) {
			myPreviousCar.onStart.removeListener(onPreviousCarStart);
		}
		
		super.doDispose();
	}
	
	@Override
	protected void doAdded () {
		super.doAdded();
		
		updateBeaconVisibility();
	}
	
	@Override
	public void tick (float timeMs) {
		super.tick(timeMs);
		float s = getLandscape().getVectorScale();
		switch (myState) {
		case RUN:
			{
				float carX = getScreenX();
				// Multiplying by s0 makes distances toward the front positive in either direction.
				float s0 = getDirectionSign();	
				
				// check POI
				float preferredSpeed = myPreferredSpeed;
				float preferredAcceleration = myPreferredAcceleration;
				
				// handle manual stop
				if (myIsStopRequested) {
					// Speed 0 only makes tickSpeed brake; the actual stop happens below, once the
					// speed is near zero.
					preferredSpeed = 0;
				}
				
				// handle stop at POI
				if (!Float.isNaN(myPoiX)) {
					float d = (myPoiX - carX) * s0;
					
					// A negative distance means the POI has been passed. It is cleared before the
					// event is sent, so a listener that calls setPoi is not overwritten. The
					// return skips motion and the beacon for this tick.
					if (d < 0) {
						// finished POI ride
						stop();
						myPoi = null;
						myPoiX = Float.NaN;
						handlePoiStop();
						
						return;
					}
					
					// Braking distance v²/(2a). With xSpeed 2 and acceleration 0.5 it is 4; if d
					// is 2, the deceleration below becomes 4/2/2 = 1, enough to stop within d.
					float stopDist = xSpeed * xSpeed / myPreferredAcceleration / 2;
					
					if (stopDist > d) {
						// start stopping
						preferredAcceleration = xSpeed * xSpeed / d / 2;
					}
					
					if (d < stopDist) {
						// reduce preferred speed to a minimum but not to zero so that the car reaches the POI point
						preferredSpeed = Math.min(preferredSpeed, 0.01f * s);
					}
				}
				
				// handle previous car stop
				boolean shouldHonk = false;
				if (myPreviousCar != null) {
					float dist = getDistance(myPreviousCar, this);
					
					// calculate braking distance relative to the previous car
					float deltaSpeed = xSpeed - myPreviousCar.xSpeed;
					float sdt = deltaSpeed * deltaSpeed;
					// Braking distance uses the speed relative to the car ahead and the
					// acceleration as already adjusted for the POI.
					float braking = deltaSpeed * deltaSpeed / preferredAcceleration / 2;
					
					// Inside the stop gap plus braking distance, never go faster than the car
					// ahead.
					if (dist <= mySafeStopDistance + braking) {
						// above speed leads to collision, change speed
						preferredSpeed = Math.min(preferredSpeed, myPreviousCar.xSpeed);
						
						if (deltaSpeed > 0) {
							// Room left before the stop gap; if braking needs more, raise the
							// deceleration so the car stops within it.
							float d = dist - mySafeStopDistance;
							
							if (braking > d) {
								preferredAcceleration = sdt / d / 2;
							}
						}
						
						// if not going to be able to brake and change speeds, honk the previous car to wake up
						if (preferredSpeed <= xSpeed) {
							// assume previous car will stop
							if (myPreviousCar.myState == STOPPED) shouldHonk = true;
						}
					}
				}
				
				// change position
				tickSpeed(timeMs, preferredSpeed, preferredAcceleration);
				tickMotion(timeMs);
				
				// Near-zero threshold scaled with the landscape.
				if (Math.abs(xSpeed) < 0.0001f * s) {
					// stopped
					if (myIsStopRequested) {
						stop();
						// Must follow stop(), which resets myStartDelayMs to -1.
						myStartDelayMs = myRequestedStopDelayMs;
						
					} else if (shouldHonk) {
						// The STOPPED branch counts this down and honks once it drops below zero.
						myPreviousCarStopHonkToleranceMs = (long) ((1000 + Math.random() * 5) * s); // delay in ms
						stop();
					}
				}
			}
			break;
		case STOPPED:
			if (myPreviousCarStopHonkToleranceMs == -1) {
				
			} else {
				myPreviousCarStopHonkToleranceMs -= timeMs;
				if (myPreviousCarStopHonkToleranceMs < 0) {
					myPreviousCarStopHonkToleranceMs = -1;
					honk();
				}
			}
			
			if (myStartDelayMs == -1) {
				// Without a pending restart the method returns here, so a stopped car's beacon is
				// not ticked.
				return;
			} else {
				myStartDelayMs -= timeMs;
				if (myStartDelayMs < 0) {
					myStartDelayMs = -1;
					start();
				}
			}
			break;
		}
		
		// tick beacon
		if (myBeaconLight != null && myBeaconLight.isVisible()) {
			myBeaconLight.tick(timeMs);
		}
	}
	
	private void handlePoiStop () {
		ActorEvent e = new ActorEvent(EVENT_POI_STOP, this);
		onPoiStop.dispatch(e);
	}
	
	/**
	 * Gap between the two cars' bounds. With direction 2, car0 is the one with the larger x. For
	 * example, car0 at 500 with width 100 and car1 at 300 with width 80 give 500 − 300 − 50 − 40 =
	 * 110.
	 */
	private static float getDistance (Car car0, Car car1) {
		float x0, x1;
		if (car0.getDirection() == 2) {
			x0 = car0.getScreenX();
			x1 = car1.getScreenX();
		} else {
			x0 = car1.getScreenX();
			x1 = car0.getScreenX();
		}
		return x0 - x1 - car0.getBoundsWidth()/2 - car1.getBoundsWidth()/2;
	}
	
	@Override
	protected void updateLight () {
		super.updateLight();
		
		// The cabin follows the air light; subclasses can change this through doUpdateCabinLight.
		DisplayObject d = getContainer().getChildByName("cabin");
		if (d != null) {
			doUpdateCabinLight(d);
		}
		
		d = getContainer().getChildByName("flasher");
		// A flasher that is a container gets myLight on its body child and a separate tint on its
		// lamp; otherwise the flasher itself gets myLight.
		if (d != null && d.isVisible()) {
			DisplayObjectContainer flasher = null;
			DisplayObject dc = null;
			DisplayObject lamp = null;
			if (d instanceof DisplayObjectContainer) {
				flasher = (DisplayObjectContainer) d;
				dc = flasher.getChildByName("body");
				lamp = flasher.getChildByName("lamp");
			}
			if (dc != null) d = dc;
			if (d != null) {
				d.setColorTransform(myLight);
			}
			
			if (lamp != null) {
				float[] tf = myAirLight;
				// -1 means no flasher color. Otherwise the color is multiplied by myLight into the
				// shared buffer, which is overwritten on every call.
				if (myFlasherColor != -1) {
					tf = myTempColorTransform;
					ColorTransforms.setColor(tf, myFlasherColor);
					ColorTransforms.multiply(tf, myLight);
				}
				lamp.setColorTransform(tf);
			}
		}
		
		if (myBeaconLight != null) {
			updateBeaconLight();
		}
	}
	
	protected void doUpdateCabinLight (DisplayObject d) {
		d.setColorTransform(myAirLight);
	}
	
	@Override
	protected void onTap (TouchInputEvent e) {
		super.onTap(e);
		
		// While running, a tap only requests a stop; neither start branch below matches RUN.
		if (myState == RUN) {
			// request stop
			
			myIsStopRequested = true;
			myRequestedStopDelayMs = (long) RandomUtil.randomValue(MANUAL_STOP_RANGE);
		}
	
		if (myState == IDLE) {
			start();
		} else if (myState == STOPPED) {
			boolean stuckBehindCar = myPreviousCar != null && myPreviousCar.myState == STOPPED;
			// Restarting is refused only while the stopped car ahead is within this car's stop
			// gap.
			if (stuckBehindCar && getDistance(myPreviousCar, this) <= mySafeStopDistance) {
				// cannot start, stuck on its tail
				
			} else {
				start();
			}
		}
	}
	
	/**
	 * Returns the nearest other car on the same street and in the same direction that is ahead of
	 * this one, or null if there is none. On equal distances the first one found is kept.
	 */
	private Car findPreviousCar() {
		ArrayList<Actor> actors = myLane.street.getActors();
		int n = actors.size();
		Car res = null;
		float minDist = Float.MAX_VALUE;
		
		for (int i = 0; i < n; i++) {
			Actor actor = actors.get(i);
			if (actor instanceof Car) {
				Car car = (Car) actor;
			
				if (this == car) continue;
				
				// skip cars going other way
				if (getDirection() != car.getDirection()) continue;
				
				// skip cars on the other side
				if ((car.getX() > getX()) != (getDirection() == 2)) continue;

				float dist = Math.abs(car.getX() - getX());
				if (res == null || dist < minDist) {
					res = car;
					minDist = dist;
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Sorts the same-direction cars front to back: descending x for direction 2, ascending
	 * otherwise. It then walks that list, and each car that overlaps x0 pushes x0 behind it, so
	 * cars further back can push it further. For example, with s = 1, a car at 1000, both widths
	 * 100 and a drive gap of 60, x0 becomes 840.
	 */
	@Override
	protected float doFindVacantX (float x0) {
		// build list of all cars
		myTempCars.clear();
		Street street = myLane.street;
		{
			int n = street.getActors().size();
			for (int i = 0; i < n; i++) {
				Actor actor = street.getActors().get(i);
				if (actor instanceof Car) {
					Car car = (Car) actor;
					
					if (this == car) continue;
					
					// skip cars going other way
					if (getDirection() != car.getDirection()) continue;
					
					int n1 = myTempCars.size();
					int k = 0;
					for (; k < n1; k++) {
						Car car1 = myTempCars.get(k);
						if ((car.getX() > car1.getX()) == (car.getDirection() == 2)) {
							break;
						}
					}
					
					myTempCars.add(k, car);
				}
			}
		}
		
		float s = DirectionUtil.sign(getDirection());
		// check intersections with cars
		int n = myTempCars.size();
		for (int i = 0; i < n; i++) {
			Car car = myTempCars.get(i);
			
			// Clear in front uses this car's drive gap; clear behind uses the other car's drive
			// gap.
			boolean carFront = (car.getX() - x0) * s >
				(car.getBoundsWidth()/2 + getBoundsWidth()/2 + mySafeDriveDistance);
			boolean carBehind = (x0 - car.getX()) * s >
				(car.getBoundsWidth()/2 + getBoundsWidth()/2 + car.mySafeDriveDistance);
			
			if (!carFront && !carBehind) {
				// overlapping
				x0 = car.getX() - s * (car.getBoundsWidth()/2 + getBoundsWidth()/2 + mySafeDriveDistance);
			}
			
		}
		
		return x0;
	}
	
	/**
	 * Always clears the old POI. A new one is kept only if it lies ahead of a point 50 × scale in
	 * front of the car. For example, at x 100 with s = 1 moving toward larger x, a POI at 140 is
	 * dropped and one at 200 is kept.
	 */
	public void setPoi (StreetLocation poi) {
		float s = myLandscape.getVectorScale();
		myPoi = null;
		myPoiX = Float.NaN;
		
		if (poi == null) return;
		
		float s0 = getDirectionSign();
		
		float x = getScreenX() + 50 * s * s0;
		float d = (poi.x - x) * s0;
		
		if (d > 0) {
			myPoi = poi;
			myPoiX = poi.x;
		}
	}
	
	@Override
	public void start () {
		super.start();
		
		if (myPreviousCar != null) {
			myPreviousCar.onStart.removeListener(onPreviousCarStart);
		}
		
		// Rebinds the onStart listener to whichever car is ahead now.
		myPreviousCar = findPreviousCar();
		
		if (myPreviousCar != null) {
			myPreviousCar.onStart.addListener(onPreviousCarStart);
		}
	}

	@Override
	protected void stop () {
		// Clears any tap request and pending restart, so callers that set myStartDelayMs must do
		// it after this call.
		myIsStopRequested = false;
		myStartDelayMs = -1;
		super.stop();
	}

	public void setBeaconOn (boolean value) {
		if (myIsBeaconOn == value) return;
		myIsBeaconOn = value;
		updateBeaconVisibility();
	}
	
	protected void updateBeaconVisibility() {
		// Does nothing until a subclass has created the beacon; subclasses call it again after
		// creating it.
		if (myBeaconLight == null) return;
		
		myBeaconLight.setVisible(myIsBeaconOn);
		if (myIsBeaconOn) {
			updateBeaconLight();
		}
	}
	
	protected void updateBeaconLight () {
		if (myBeaconLight != null) {
			// The beacon takes the current air light tint, then is told its color transform
			// changed.
			ColorTransforms.copy(myAirLight, myBeaconLight.ctv);
			myBeaconLight.ctvUpdated();
		}
	}
	
}
