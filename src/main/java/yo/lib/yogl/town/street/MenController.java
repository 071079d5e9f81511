/*
 * Keeps the street populated with men: it fills benches, the cafe and the streets at once, then
 * spawns more over time so the count follows an hour-based target. After construction, start()
 * must be called: it hooks the spawn timer, fills the scene, schedules spawns and cafe visits, and
 * subscribes to stage model changes, which dispose() later removes. Each spawn chooses a man type
 * from the hour, temperature and dates, then a start (entrance, gate or random spot) and a finish,
 * asks the router for a route and runs a route script on the man. afterAdded and afterRemoved keep
 * the men list in step and pass its size to the spawn controller.
 */
package yo.lib.yogl.town.street;

import java.util.ArrayList;
import java.util.List;

import rs.lib.IntInterpolator;
import rs.lib.InterpolationPoint;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.actor.ActorEvent;
import rs.lib.time.Ticker;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;
import yo.lib.yogl.town.bench.BenchPart;
import yo.lib.yogl.town.bench.BenchSeat;
import yo.lib.yogl.town.cafe.Cafe;
import yo.lib.yogl.town.cafe.CafeChairLocation;
import yo.lib.yogl.town.man.CarRideToDoorScript;
import yo.lib.yogl.town.man.ClassicManFactory;
import yo.lib.yogl.town.man.Man;
import yo.lib.yogl.town.man.ManHeartsController;
import yo.lib.yogl.town.man.ManRouteScript;
import yo.lib.yogl.town.man.ManStreetRouter;

public class MenController {

	/**
	 * Handed to the spawn controller as the average unit life each time scheduleSpawn runs.
	 */
	private static final long AVERAGE_MAN_LIFE = 20000L;
	/**
	 * Maps the local hour to a target number of men: 1 at midnight, 4 at 7, and 12 from 8 through
	 * 19, falling to 2 at 23; findExpectedCount casts the result to Integer.
	 */
	private static final IntInterpolator ourDensityInterpolator = new IntInterpolator(new InterpolationPoint[] {
		new InterpolationPoint(0, 1),
		new InterpolationPoint(7, 4),
		new InterpolationPoint(8, 12),
		new InterpolationPoint(9, 12),
		new InterpolationPoint(18, 12),
		new InterpolationPoint(19, 12),
		new InterpolationPoint(21, 9),
		new InterpolationPoint(22, 5),
		new InterpolationPoint(23, 2)
	});
	/**
	 * Created only once garlands are first shown; afterwards it is only switched on and off until
	 * dispose().
	 */
	private MorozClausController myMorozClausController;
	private final EventListener onStageModelChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// Spawns are rescheduled only when the moment changed, because the expected count
			// depends on the hour.
			YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent)event).payload;
			if (delta.momentModelDelta != null && delta.momentModelDelta.moment) scheduleSpawn();
		}
	};
	private EventListener onGarlandsVisibleChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateMorozClausControllerEnabled();
			
		}
	};
	/**
	 * Each timer tick spawns one entering man, then reschedules so the next interval uses the
	 * current expected count.
	 */
	private final EventListener onSpawn =  new EventListener() {
		@Override
		public void onEvent(Event event) {
			spawn(true);
			scheduleSpawn();
		}
	};
	/**
	 * Attached only by createRandomMan; it detaches itself first so it cannot run twice for the
	 * same man, then takes him off the host and disposes him.
	 */
	private EventListener onManExit = new EventListener(){
		@Override
		public void onEvent(Event event) {
			Man man = (Man)((ActorEvent)event).actor;
			man.onExit.remove(onManExit);
			
			if (myHost.isChild(man)) myHost.removeActor(man);
			
			man.dispose();
		}
	};
	/**
	 * Changed only through afterAdded and afterRemoved; its size is the unit count the spawn
	 * controller compares with the expected count.
	 */
	private ArrayList<Man> myMen = new ArrayList<Man>();
	private UnitSpawnController mySpawnController;
	private Ticker myTicker;
	/**
	 * Ticker time at which the next cafe visitor is due; spawn compares it with the last tick
	 * time.
	 */
	private float myCafeEntranceTime = -1;
	private StreetLife myHost;
	private ManStreetRouter myRouter;
	private ClassicManFactory myFactory;
	
	public MenController (StreetLife streetLife) {
		myHost = streetLife;
		myRouter = new ManStreetRouter(myHost);
		myFactory = new ClassicManFactory(myHost.getCreatureContext());
		myTicker = myHost.getLandscape().getStageModel().ticker;
		mySpawnController = new UnitSpawnController(myTicker);
	}
	
	/**
	 * Undoes the subscriptions made in start() and releases the factory and spawn controller, so
	 * no further spawning can happen.
	 */
	public void dispose () {
		if (myRouter == null) return;
		YoStageModel model = myHost.getLandscape().getStageModel();
		model.onChange.remove(onStageModelChange);
		model.newYearMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
		
		myFactory.dispose();
		myFactory = null;
		mySpawnController.onSpawn.remove(onSpawn);
		mySpawnController.dispose();
		mySpawnController = null;

		if (myMorozClausController != null) {
			myMorozClausController.dispose();
			myMorozClausController = null;
		}
	}

	/**
	 * The spawn listener is added first, and saturate then fills the scene at once before
	 * scheduleSpawn sets the target for later spawns.
	 */
	public void start() {
		mySpawnController.onSpawn.add(onSpawn);
		saturate();
		scheduleSpawn();
		scheduleCafeEntrance();
		updateMorozClausControllerEnabled();

		YoStageModel model = myHost.getLandscape().getStageModel(); 
		model.onChange.add(onStageModelChange);
		model.newYearMonitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
	}
	
	/**
	 * With garlands hidden and no controller yet, nothing is created.
	 */
	private void updateMorozClausControllerEnabled() {
		YoStageModel model = myHost.getLandscape().getStageModel(); 
		boolean enabled = model.newYearMonitor.toShowGarlands();
		if (enabled && myMorozClausController == null) myMorozClausController = new MorozClausController(this);
		if (myMorozClausController != null) myMorozClausController.setEnabled(enabled);
	}
	
	public void afterAdded (Man man) {
		myMen.add(man);
		onCountChange();
	}
	
	/**
	 * A missing man is logged as severe before the list is changed.
	 */
	public void afterRemoved (Man man) {
		int index = myMen.indexOf(man);
		if (index == -1) Logger.logSevere("Man.dispose(), man not found in StreetLife.men");
		myMen.remove(index);
		onCountChange();
	}
	
	private void onCountChange () {
		mySpawnController.setUnitCount(myMen.size());
	}
	
	public void saturate () {
		saturate(-1);
	}
	
	/**
	 * A count of -1 means the hourly target. Only the shortfall is spawned: with a target of 12
	 * and 5 men present, 7 spawn(false) calls follow, and none if the count is already reached.
	 * Nothing happens until a temperature is provided.
	 */
	public void saturate (int count) {
		if (!StreetLife.SPAWN_MEN) return;

		YoStageModel model = myHost.getLandscape().getStageModel(); 
		if (!model.getWeather().temperature.isProvided()) return;
		
		saturateBenches();
		saturateCafe();
		
		if (count == -1) count = findExpectedCount();
		
		int dif = count - myMen.size();
		
		for (int i = 0; i < dif; i++) spawn(false);
	}
	
	/**
	 * For every seat of a bench in good condition, a seated man is created with probability
	 * saturateChance. He is added to the street before a seat is reserved at index j; if the bench
	 * has no vacant seat, he stays on the street unseated.
	 */
	private void saturateBenches () {
		
		ArrayList<BenchPart> benches = getStreetLife().benches;
		int len = benches.size();
		for (int i = 0; i < len; i++) {
			BenchPart bench = benches.get(i);
			if (bench.isGoodCondition()) {
				int cnt = bench.getSeatCount();
				for (int j = 0; j < cnt; j++) {
					if (Math.random() > bench.saturateChance) continue;
					Man man = myFactory.createForType(6);
					man.requireSit = true;
					man.randomHeight = false;
					man.randomise();
					getStreetLife().addActor(man);
					
					if (bench.haveVacantSeat()) {
						BenchSeat seat = bench.reserveSeatForIndex(man, j);
						if (seat != null) bench.enter(seat);
					}
				}
			}
		}
	}
	
	/**
	 * With a density of 0.5 and 8 chairs the expected occupancy is 4. The random value lies
	 * between 3.25 and 4.75, and adding .5 gives 3.75 to 5.25, which is floored and clamped to
	 * 0..8. A pair of chairs is filled when occ is at least 2, then at most one more chair, so
	 * this seats no more than three men.
	 */
	private void saturateCafe () {
		Cafe cafe = myHost.getCafe();
		if (cafe == null || !cafe.isOpen()) return;
		if (!cafe.isGoodWeather()) return;
		float expectedOccupancy = cafe.findCurrentExpectedDensity() * cafe.getChairCount();
		float occupancy = RandomUtil.randomFloat(expectedOccupancy - .75f, expectedOccupancy + .75f) + .5f;
		int occ = (int)Math.floor(Math.min(cafe.getChairCount(), Math.max(0, occupancy)));
		if (occ >= 2) {
			CafeChairLocation[] pair = cafe.getChairPair();
			spawnManInChair(pair[0]);
			spawnManInChair(pair[1]);
			occ -= 2;
		}
		if (occ != 0) spawnManInChair(cafe.randomiseChair(true));
	}
	
	/**
	 * Walks a new man from a random entrance to a free cafe chair. If randomiseChair yields no
	 * chair, no man is created.
	 */
	private void cafeEntrance () {
		final Cafe cafe = myHost.getCafe();
		if (cafe == null) return;
		if (!cafe.isOpen()) return;
		if (!cafe.isGoodWeather()) return;
		
		final CafeChairLocation target = cafe.randomiseChair(true);
		if (target == null) return;
		
		final Man man = createChairMan();
		StreetLocation start = myHost.getMenController().randomiseEntrance(man);
		ArrayList<StreetLocation> locations = myHost.getMenController().myRouter.buildRoute(start, target);
		man.runScript(new ManRouteScript(man, locations));
	}

	/**
	 * The delay is the stay length divided by density times chair count: a density of .5, a stay
	 * of 600 and 8 chairs give 2 * 600 / 8 = 150. It is scheduled even when the cafe is closed,
	 * and cafeEntrance then skips.
	 */
	private void scheduleCafeEntrance() {
		Cafe cafe = myHost.getCafe();
		if (cafe == null) return;
		float delay = (1f / cafe.findCurrentExpectedDensity()) * cafe.stayRange.randomise() / cafe.getChairCount();
		myCafeEntranceTime = myTicker.getLastTickTime() + delay;
	}
	
	// occupy exact chair with a simple "sitting" guy
	public void spawnManInChair (CafeChairLocation location) {
		// Places the man straight in the chair, with no route.
		createChairMan().selectStreetLocation(location);
	}
	
	private Man createChairMan () {
		Man man = myFactory.createForType(6);
		man.requireSit = true;
		man.randomHeight = false;
		man.randomise();
		return man;
	}
	
	private void scheduleSpawn () {
		int expected = findExpectedCount();
		mySpawnController.setAverageUnitLife(AVERAGE_MAN_LIFE);
		mySpawnController.setExpectedUnitCount(expected);
		mySpawnController.schedule();
	}
	
	/**
	 * When enter is true the man walks in from an edge or gate; when false he appears mid-street
	 * during saturation. A due cafe visit takes priority over everything else, and a car ride
	 * follows with a 10% chance.
	 */
	public void spawn (boolean enter) {
		if (enter && myHost.getCafe() != null && myCafeEntranceTime < myTicker.getLastTickTime()) {
			cafeEntrance();
			scheduleCafeEntrance();
			return;
		}
		if (enter && Math.random() < 0.1 && StreetLife.SPAWN_CARS && myHost.haveGates()) {
			spawnManWithCarRide();
			return;
		}
		
		YoStageModel model = myHost.getLandscape().getStageModel();
		
		float monthHour = model.moment.getLocalRealHour();
		float temperature = model.getWeather().feelsLikeTemperature.safeValue;
		// A NaN feels-like temperature skips the cold check, so only the hour then decides.
		boolean notAdult = monthHour < 7 || monthHour > 21 || !Float.isNaN(temperature) && temperature < -30;

		boolean needBuyBooze = false;
		boolean wrongTimer = false;
		int type = 1;
		if (notAdult) type = 3;
		else if (monthHour > 8 && monthHour < 9) {
			if (Math.random() < 0.5) { 
				type = 4;
				needBuyBooze = true;
			}
		}
		else if (monthHour > 14 && monthHour < 16) {
			if (Math.random() < 0.5) { 
				wrongTimer = true;
				type = 4;
			}
		}
		
		// These checks run last and can override any type chosen above.
		if (model.getDay().isNotableDate(3) && Math.random() < 0.2) type = 5;
		if (model.newYearMonitor.toShowGarlands() && Math.random() < .1) type = 5;
		
		Man man = myFactory.createForType(type);
		man.randomise();
		
		// sometimes spawn from gates
		if (enter && !wrongTimer && Math.random() < .25) {
			GateLocation gate = myHost.entranceLocations.get((int)(myHost.entranceLocations.size() * Math.random()));
			if (!gate.isBusy()) {
				gate.spawn(man);
				return;
			}
		}

		StreetLocation start = null; 
		
		if (enter) start = randomiseEntrance(man);
		else start = randomiseSpawnLocation(man);
		
		StreetLocation finish = this.randomiseRouteFinish(man, start, needBuyBooze);
		ArrayList<StreetLocation> locations = myRouter.buildRoute(start, finish);
		man.runScript(new ManRouteScript(man, locations));
		
		
		// The hearts controller is attached after the route script has started.
		if (model.getDay().isNotableDate(2) && Math.random() < 0.5) {
			ManHeartsController heartsController = new ManHeartsController (man);
			man.setHeartsController(heartsController);
			heartsController.start();
		}
	}

	/**
	 * If the chosen gate location is not a door, the man is dropped and no ride starts. The coin
	 * flip picks direction 1 or 2 for the script.
	 */
	public void spawnManWithCarRide() {
		Man man = randomise(1);
		StreetLocation location = myHost.gateLocations.get((int)(myHost.gateLocations.size() * Math.random()));
		if (!(location instanceof StreetDoorLocation)) return; 
		boolean left = Math.random() < 0.5;
		CarRideToDoorScript script = new CarRideToDoorScript(man, (StreetDoorLocation)location, left ? 1 : 2);
		script.setPlay(true);
		script.setTicker(myHost.getLandscape().getStageModel().ticker);
		script.start();
	}
	
	/**
	 * This is the only place that attaches onManExit.
	 */
	public Man createRandomMan() {
		Man man = myFactory.createAnyone();
		man.randomise();
		man.onExit.add(onManExit);
		return man;
	}
	
	public Man randomise (int type) {
		Man man = myFactory.createForType(type);
		boolean debug = Logger.debugEnabled;
		man.randomise();
		return man;
	}

	/**
	 * manStreetIndices holds positions in streets, so only the streets listed there are chosen.
	 */
	public Street randomiseStreet() {
		List<Integer> indices = myHost.manStreetIndices;
		int typeIndex = indices.get((int)(Math.random() * myHost.manStreetIndices.size())); 
		return myHost.streets.get(typeIndex);
	}

	public StreetLocation randomiseStreetLocation(Street road) {
		if (road == null) road = randomiseStreet();
		
		StreetLocation loc = new StreetLocation();
		
		loc.road = road;
		loc.x = road.randomiseX();
		loc.z = road.randomiseZ();
		loc.direction = Math.random() < 0.5 ? 1 : 2;
			
		return loc;
	}
	
	public StreetLocation randomiseAvenueLocation(Avenue avenue) {
		return randomiseAvenueLocation(avenue, 0);
	}
	
	/**
	 * z is uniform between the avenue's bounds. If it falls inside a street, it is moved to one
	 * unit off one of that street's z bounds. x and direction are set only for a non-zero
	 * direction; otherwise they keep StreetLocation's defaults.
	 */
	public StreetLocation randomiseAvenueLocation(Avenue avenue, int direction) {
		if (avenue == null) {
			avenue = myHost.avenues.get((int)(Math.random() * myHost.avenues.size()));
		}
		
		StreetLocation loc = new StreetLocation();
		loc.road = avenue;
		
		loc.z = avenue.z2 + (avenue.z1 - avenue.z2) * (float)Math.random();

		Street st = myHost.findStreetForZ(loc.z);
		if (st != null) loc.z = Math.random() < .5 ? st.z1 + 1 : st.z2 - 1;
		
		if (direction != 0) {
			loc.direction = direction;
			loc.x = avenue.getXForZ(loc.z, loc.direction);
		}
		
		return loc;
	}
	
	public StreetLocation randomiseStreetEntrance () {
		return randomiseStreetEntrance(null);
	}
	
	public StreetLocation randomiseStreetEntrance (Street street) {
		return randomiseStreetEntrance(street, -1);
	}
	
	/**
	 * Anchor 1 starts at x1 heading in direction 2, anchor 2 starts at x2 heading in direction 1,
	 * and z is uniform across the street. An anchor of -1 picks one at random.
	 */
	public StreetLocation randomiseStreetEntrance (Street street, int anchor) {
		if (street == null) street = randomiseStreet();
		
		StreetLocation loc = new StreetLocation();
		loc.road = street;
		
		loc.anchor = anchor != -1 ? anchor : (Math.random() < .5 ? 1 : 2);
		
		if (loc.anchor == 1) {
			loc.x = street.x1; 
			loc.direction = 2;
		}
		else {
			loc.x = street.x2;
			loc.direction = 1;
		}
		loc.z = street.z2 + (street.z1 - street.z2) * (1 - (float)Math.random());
			
		return loc;
	}
	
	public StreetLocation randomiseAvenueEntrance () {
		return randomiseAvenueEntrance(null);
	}
	
	/**
	 * Returns null when avenue entrances are disabled. Otherwise the man always starts at the z2
	 * end with anchor 2 and direction 3.
	 */
	public StreetLocation randomiseAvenueEntrance (Avenue avenue) {
		if (!myHost.avenueEntranceEnabled) return null;
		if (avenue == null) avenue = myHost.avenues.get((int)(Math.random() * myHost.avenues.size())); 
		StreetLocation loc = new StreetLocation();
		loc.road = avenue;
		loc.anchor = 2;
		loc.direction = 3;
		loc.z = avenue.z2;
		loc.x = avenue.getXForZ(loc.z, loc.direction);
		return loc;
	}
	
	/**
	 * Half the time a street spot, otherwise an avenue spot, falling back to a street when there
	 * are no avenues.
	 */
	public StreetLocation randomiseSpawnLocation (Man man) {
		if (man.profileProjection) return randomiseStreetLocation(null);

		StreetLocation loc = null;
		float a = (float)Math.random();
		if (a < .5 || man.profileProjection || myHost.avenues.size() == 0) {
			loc = randomiseStreetLocation(null);
		} 
		else if (a < 1) {
			loc = randomiseAvenueLocation(null);
		}
		return loc;
	}
	
	/**
	 * With avenue entrances enabled, 70% start at a street end and 30% at an avenue; otherwise all
	 * start at street ends.
	 */
	public StreetLocation randomiseEntrance (Man man) {
		if (man.profileProjection) return randomiseStreetLocation(null);

		StreetLocation loc = null;
		float rnd = myHost.avenueEntranceEnabled ? .7f : 1;
		float a = (float)Math.random();
		
		if (a < rnd) {
			loc = randomiseStreetEntrance();
		}
		else if (a < 1) {
			loc = randomiseAvenueEntrance();
			if (loc == null) loc = randomiseStreetEntrance();
		}
		return loc;
	}
	
	public ArrayList<StreetLocation> randomiseRoute (StreetLocation start, StreetLocation finish) {
		return myRouter.buildRoute(start, finish);
	}
	
	
	public StreetLocation randomiseRouteFinish (Man man, StreetLocation start) {
		return randomiseRouteFinish(man, start, false);
	}
	
	/**
	 * Profile-projection men end at the opposite end of their start street. Others draw a over the
	 * bands street < rnd, avenue < rnd2, gate < 1: by default .5/.75/1, and .7/1 when a store is
	 * needed or there are no gates. With avenue entrances disabled, rnd takes rnd2's value, so the
	 * street band widens to .75, or to everything.
	 */
	public StreetLocation randomiseRouteFinish (Man man, StreetLocation start, boolean needStore) {
		if (man.profileProjection && !(start.road instanceof Street)) throw new RuntimeException("start.road is not Street for profileProjection");
		
		if (man.profileProjection) {
			int anchor = -1;
			if (start.anchor == -1) anchor = Math.random() < 0.5 ? 1 : 2;  
			else anchor = start.anchor == 1 ? 2 : 1;
			if (!(start.road instanceof Street)) Logger.logSevere("road is not Street");
			return randomiseStreetEntrance((Street)start.road, anchor);
		}

		StreetLocation loc = null;
		float rnd = .5f;
		float rnd2 = .75f;
		
		// without gates (or when a store is needed) the gate share goes to streets
		if (needStore || man.profileProjection || !myHost.haveGates()) {
			rnd = .7f;
			rnd2 = 1;
		}
		
		rnd = myHost.avenueEntranceEnabled && !man.profileProjection ? rnd : rnd2;
		
		float a = (float)Math.random();
		if (a < rnd) {
			int streetIndex = myHost.manStreetIndices.get((int)(Math.random() * myHost.manStreetIndices.size()));
			Street st = (Street)myHost.roads.get(streetIndex);
			int anchor = Math.random() < .5 ? 1 : 2;
			// This keeps the man from finishing at the same street end he started from.
			if (start != null && start.road == st && start.anchor == anchor) anchor = start.anchor == 1 ? 2 : 1;
			loc = randomiseStreetEntrance(st, anchor);
		}
		else if (a < rnd2) {
			int ave = (int)(Math.random() * myHost.avenues.size());
			Avenue st = myHost.avenues.get(ave);
			
			// Steps to the next avenue, wrapping around; with a single avenue it remains the same
			// one.
			if (start != null && start.road == st) {
				ave = (ave + 1) % myHost.avenues.size();
				st = myHost.avenues.get(ave);
			}
			
			loc = randomiseAvenueEntrance(st);
		}
		else if (a < 1) {
			// A gate start is passed to randomiseGate; any other start passes null.
			if (start instanceof GateLocation) loc = (GateLocation)start;
			loc = myHost.randomiseGate(loc);
		}
		
		return loc;
	}

	public MorozClausController getMorozClausController () {
		return myMorozClausController;
	}
	
	public UnitSpawnController getSpawnController() {
		return mySpawnController;
	}
	
	/**
	 * Returns 0 while spawning is off or no temperature is provided. At noon the hourly value is
	 * 12; a notable date doubles it to 24, and shown garlands then add 2, giving 26.
	 */
	private int findExpectedCount() {
		YoStageModel model = myHost.getLandscape().getStageModel();
		if (!StreetLife.SPAWN_MEN || !model.getWeather().temperature.isProvided()) return 0;
		
		float monthHour = model.moment.getLocalRealHour();
		int count = (Integer)ourDensityInterpolator.get(monthHour);
		if (model.getDay().isNotableDate(3)) count *= 2;
		if (model.newYearMonitor.toShowGarlands()) count += 2;
		
		return count;
		
	}

	public ClassicManFactory getFactory () {
		return myFactory;
	}

	public StreetLife getStreetLife() {
		return myHost;
	}

	public ManStreetRouter getRouter() {
		return myRouter;
	}
	
}
