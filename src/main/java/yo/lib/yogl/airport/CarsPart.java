/*
 * Populates the landscape with runway cars. On attach it places one or two cars at random spots
 * along the land, then a delay timer adds one car at a random edge and re-arms itself with a fresh
 * random delay after each spawn. Each car drives in a random direction at a random speed, and its
 * RunawayCarPart calls removeCar once its move finishes. Pausing stops the timer and resuming
 * schedules a new delay. Detaching stops the timer, drops the listener and removes all child
 * parts.
 */
package yo.lib.yogl.airport;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.actor.Actor;
import rs.lib.util.DelayTimer;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class CarsPart extends LandscapePart {
	private EventListener tickListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The timer listener is only registered while attached, so a tick outside that window
			// is treated as an error.
			if (!myIsAttached) throw new RuntimeException("CarsPart is not attached");
			spawnEdgeCar();
			scheduleSpawn();
		}
	};
	private DelayTimer spawnTimer = new DelayTimer(1000, 1);

	public CarsPart(String id, String fileName) {
		super(id, fileName);
	}

	@Override
	protected void doAttach() {
		// Initial cars go first; the listener is added after scheduling, and nothing can tick
		// before this method returns.
		spawnInitialCars();
		scheduleSpawn();
		spawnTimer.onTick.addListener(tickListener);
	}

	@Override
	protected void doDetach() {
		spawnTimer.stop();
		spawnTimer.onTick.removeListener(tickListener);
		removeAll();
	}

	@Override
	protected void doPlay(boolean value) {
		if (!value) {
			spawnTimer.stop();
			return;
		}
		scheduleSpawn();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all) onAllChanged();
		else if (delta.light) onLightChanged();
	}

	private void onAllChanged() {
		onLightChanged();
	}

	private void onLightChanged() {
	}

	private void spawnInitialCars() {
		// Math.random() is in [0, 1), so floor(random * 2) is 0 or 1 and n is 1 or 2.
		int n = (int)(Math.floor(Math.random() * 2) + 1); 
		for (int i = 0; i < n; i++) {
			spawnRandomCar();
		}
	}

	private RunawayCarPart spawnRandomCar() {
		float vs = getVectorScale();
		RunawayCarPart carPart = new RunawayCarPart();
		add(carPart);
		Actor car = carPart.getCar();
		// A null car means the part could not build its display object, so the empty part is taken
		// out again and no car is spawned.
		if (car == null) {
			remove(carPart);
			return null;
		}
		car.xSpeed = randomSpeed() * vs;
		// The car centre starts half a car left of the land, then gets a random whole-number
		// offset up to land width plus car width. For land 500 and car 40 the result is in [-20,
		// 520).
		double x = -car.getWidth() / 2; 
		x += Math.floor(Math.random() * (myLandscape.getLand().getWidth() + car.getWidth())); 
		car.setX((float) x);
		car.setY(5 * vs);
		if (Math.random() < 0.5f) {
			car.xSpeed = -car.xSpeed;
			car.setFlipX(true);
		}
		carPart.startRunway();
		return carPart;
	}

	private RunawayCarPart spawnEdgeCar() {
		float vs = getVectorScale();
		RunawayCarPart carPart = new RunawayCarPart();
		add(carPart);
		Actor car = carPart.getCar();
		car.xSpeed = randomSpeed() * vs;
		// The car starts just off the left edge moving right. Half the time it is moved just off
		// the right edge, with its speed negated and the sprite flipped.
		car.setX(-car.getWidth() / 2);
		car.setY(5 * vs);
		if (Math.random() < 0.5f) {
			car.setX(myLandscape.getLand().getWidth() + car.getWidth() / 2);
			car.xSpeed = -car.xSpeed;
			car.setFlipX(true);
		}
		carPart.startRunway();
		return carPart;
	}

	void removeCar(RunawayCarPart carPart) {
		carPart.dispose();
	}

	private float randomSpeed() {
		// Gives 20 to 70 before the vector-scale multiply in the callers.
		return (float)(20 + Math.random() * 50);
	}

	private void scheduleSpawn() {
		long delay = (long)RandomUtil.randomFloat(10000, 20000);
		spawnTimer.setDelay(delay);
		// Cancelling before start resets any running countdown, so a resumed or re-armed timer
		// always waits the new full delay.
		spawnTimer.cancel();
		spawnTimer.start();
	}
}
