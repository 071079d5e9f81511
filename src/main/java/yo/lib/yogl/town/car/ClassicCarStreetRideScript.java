/*
 * Drives a car along its street and, on some rides, to a random POI of its lane. The car's poiStop
 * event starts a 2–10 s countdown in doTick. When the countdown ends, a new POI (or none) is
 * chosen and the car restarts. The car's exit event cancels the script, and doFinish detaches both
 * listeners.
 */
package yo.lib.yogl.town.car;

import java.util.List;

import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.yogl.town.street.StreetLocation;

public class ClassicCarStreetRideScript extends CarScript {
	private static final Range POI_STOP_RANGE = new Range(2000, 10000);
	private float myStopFinishMs;
	
	public ClassicCarStreetRideScript(Car car) {
		super(car);
	}

	private EventListener onPoiStop = new EventListener() {

		@Override
		public void onEvent(Event event) {
			// Begins the wait at the POI; doTick counts it down.
			myStopFinishMs = POI_STOP_RANGE.nextValue();
		}
		
	};

	private EventListener onExit = new EventListener() {

		@Override
		public void onEvent(Event event) {
			cancel();
		}
	};
	
	@Override
	protected void doStart() {
		myCar.onExit.addListener(onExit);
		myCar.onPoiStop.addListener(onPoiStop);
		
		StreetLocation poi = randomisePoi();
		myCar.setPoi(poi);
		myCar.start();
	}


	@Override
	protected void doFinish() {
		myCar.onExit.removeListener(onExit);
		myCar.onPoiStop.removeListener(onPoiStop);
	
		// The listeners are removed before the reference is dropped, because removal needs the
		// car.
		myCar = null;
	}

	@Override
	protected void doTick(float timeMs) {		
		// -1 means no wait is in progress.
		if (myStopFinishMs == -1) return;
		myStopFinishMs -= timeMs;
		if (myStopFinishMs < 0) {
			myStopFinishMs = -1;
			handleStopFinish();
		}
	}
	
	private void handleStopFinish() {
		StreetLocation poi = randomisePoi();
		myCar.setPoi(poi);
		myCar.start();
	}
	
	private StreetLocation randomisePoi() {
		// should use POI or not
		
		if (Math.random() < 0.8) return null;
		
		List<StreetLocation> list = myCar.getLane().pois;
		if (list == null || list.isEmpty()) return null;
		
		// Uniform index; for example, size 3 with a random 0.7 gives 2.
		int n = (int) (Math.random() * list.size());
		return list.get(n);
	}
}
