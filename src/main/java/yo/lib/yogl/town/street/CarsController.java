/*
 * Keeps car traffic near an hourly density target. start places the expected number of cars, then
 * a UnitSpawnController, fed the live car count, the expected count and an average car life, fires
 * spawns from the street edge, and each spawn reschedules. afterAdded and afterRemoved keep the
 * count current, and moment changes reschedule. On Easter days with haveFun, a bunny car respawns
 * every time it exits. setFactory must be called before start, since every car comes from the
 * factory.
 */
package yo.lib.yogl.town.street;

import java.util.ArrayList;

import rs.lib.IntInterpolator;
import rs.lib.InterpolationPoint;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.time.Ticker;

import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;
import yo.lib.yogl.town.car.Car;
import yo.lib.yogl.town.car.CarStreet;
import yo.lib.yogl.town.car.ClassicCarStreetRideScript;
import yo.lib.yogl.town.car.FordBunny;

public class CarsController {
	private static final long AVERAGE_CAR_LIFE = 1000*15; // some average time for the car life (on street map) before it finishes and exit from the scene
	
	private UnitSpawnController mySpawnController;
	private ArrayList<Car> myCars = new ArrayList<Car>();
	
	private CarFactory myFactory;
	private StreetLife myHost;
	
	private final EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent)e).payload;
			// Moment changes reschedule, so the expected count follows the hour.
			if (delta.momentModelDelta != null && delta.momentModelDelta.moment)
				scheduleSpawn();
			
		}
	};

	private final EventListener onSpawn = new EventListener() {
		@Override
		public void onEvent(Event e) {
			spawn(true);
			scheduleSpawn();
		}
	};
	
	private EventListener onBunnyCarExit = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Respawning the bunny car from the edge on each exit keeps one bunny car circulating.
			spawnEasterBunnyCar(true);
		}
	};

	/**
	 * Used to define level of saturation for given hour, as follows:
	 * 0 - 1
	 * 7 - 2
	 * 9 - 4
	 * 11 - 3
	 * 19 - 5
	 * 21 - 4
	 * 22 - 3
	 * 23 - 2
	 */
	private static final IntInterpolator ourDensityInterpolator = new IntInterpolator(new InterpolationPoint[] {
			new InterpolationPoint(0, 1),
			new InterpolationPoint(7, 2),
			new InterpolationPoint(9, 4),
			new InterpolationPoint(11, 3),
			new InterpolationPoint(19, 5),
			new InterpolationPoint(21, 4),
			new InterpolationPoint(22, 3), 
			new InterpolationPoint(23, 2),
	});
	
	public CarsController(StreetLife host) {
		myHost = host;
		
		
		Ticker ticker = myHost.getLandscape().getStageModel().ticker;
		mySpawnController = new UnitSpawnController(ticker);
		mySpawnController.onSpawn.add(onSpawn);
	}
	
	public void dispose() {
		myHost.getLandscape().getStageModel().onChange.remove(onStageModelChange);
		mySpawnController.onSpawn.remove(onSpawn);

		mySpawnController.dispose();
		mySpawnController = null;
	}
	
	public void start() {
		saturate();
		scheduleSpawn();

		myHost.getLandscape().getStageModel().onChange.add(onStageModelChange);
	}
	
	public void afterAdded(Car car) {
		myCars.add(car);
		onCountChange();
	}
	
	public void afterRemoved(Car car) {
		// The car must be in the list; otherwise indexOf gives -1 and remove throws.
		int index = myCars.indexOf(car);
		myCars.remove(index);
		
		onCountChange();
	}
	
	private void saturate() {
		// Saturation is skipped when the spawn controller has a fixed delay.
		if (mySpawnController.fixedDelay != -1) return;
		
		// A zero or negative shortfall creates no cars; all new cars are placed before any of them
		// is started.
		int count = findExpectedCount() - myCars.size();
		ArrayList<Car> temp = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			Car car = createRandomCar();
			car.randomiseLocation(false);
			temp.add(car);
		}
		
		count = temp.size();
		for (int i = 0; i < count; i++) {
			Car car = temp.get(i);
			car.start();
		}
		
		YoStageModel stageModel = myHost.getLandscape().getStageModel();
		// notable date 4 is Easter
		if (stageModel.momentModel.day.isNotableDate(4) && stageModel.haveFun()) {
			spawnEasterBunnyCar(false);
		}
	}
	
	private void onCountChange() {
		// The spawn controller receives the live count after every add or remove.
		mySpawnController.setUnitCount(myCars.size());
	}
	
	/**
	 * Passes the expected car count for the current hour to the spawn controller and schedules the next spawn.
	 */
	private void scheduleSpawn() {
		// With SPAWN_CARS off, no spawn is ever scheduled.
		if (!StreetLife.SPAWN_CARS) return;
		
		int expected = findExpectedCount();
		mySpawnController.setAverageUnitLife(AVERAGE_CAR_LIFE);
		mySpawnController.setExpectedUnitCount(expected);
		
		mySpawnController.schedule();
	}
	
	public void spawn(boolean fromEdge) {
		Car car = createRandomCar();
		// Each spawned car runs a street ride script, whereas cars from saturate are started
		// directly.
		car.randomiseLocation(fromEdge);
		
		ClassicCarStreetRideScript ms = new ClassicCarStreetRideScript(car);
		car.runScript(ms);
	}
	
	private Car createRandomCar() {
		return myFactory.randomise();
	}
	
	private int findExpectedCount() {
		if (!StreetLife.SPAWN_CARS) return 0; 
		float h = myHost.getLandscape().getStageModel().moment.getLocalRealHour();
		// The interpolator is queried with the fractional local hour, and its result is unboxed as
		// an int.
		int expected = (Integer) ourDensityInterpolator.get(h);
		
		return expected;
	}
	
	private void spawnEasterBunnyCar(boolean fromEdge) {
		FordBunny car = new FordBunny(myHost);
		car.randomise();
		StreetLane lane = car.randomiseLane();
		
		// One bunny car in four is forced onto the first car street. It takes that street's second
		// lane half the time when the street has exactly two lanes, and its first lane otherwise.
		if (Math.random() < 0.25) {
			int streetIndex = myHost.carStreetIndices.get(0);
			CarStreet street = (CarStreet) myHost.streets.get(streetIndex);
			int streetLaneIndex = street.lanes.length == 2 && !(Math.random() < 0.5) ? 1 : 0;
			lane = street.lanes[streetLaneIndex];
		}
		
		car.randomiseLocation(fromEdge, lane);
		car.onExit.add(onBunnyCarExit);

		ClassicCarStreetRideScript ms = new ClassicCarStreetRideScript(car);
		car.runScript(ms);
	}

	public void setFactory(CarFactory factory) {
		myFactory = factory;
	}
	
	public CarFactory getFactory() {
		return myFactory;
	}
}
