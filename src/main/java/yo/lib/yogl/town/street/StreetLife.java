/*
 * Holds a town landscape's road map and the actors moving on it. initMap stores the roads and
 * intersections, scales their coordinates, names them and links each intersection to its street
 * and avenue. Attaching reads the traffic side, gives the actor sprite tree to the armature
 * registry and starts the men, cars and optional creature controllers. Detaching removes and
 * disposes every actor, then the controllers. addActor and removeActor keep the actor list, the
 * content container and the men or cars controller in step, and each actor's dispose event calls
 * removeActor. Callers register named locations, gates, benches and a cafe for routing.
 */
package yo.lib.yogl.town.street;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import rs.lib.Logger;
import rs.lib.Scaler;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.actor.ActorEvent;
import rs.lib.actor.ZOrderSorter;
import rs.lib.armature.cache.ArmatureFactoryLoadTask;
import rs.lib.armature.cache.ArmatureFactoryRegistry;
import rs.lib.texture.SpriteTree;
import rs.lib.texture.SpriteTreeLoadTask;
import rs.lib.script.Script;
import rs.lib.script.Script.ScriptFinishListener;
import rs.lib.util.CoreUtil;

import yo.lib.yogl.stage.landscape.LandscapeActor;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.landscape.ParticleManager;
import yo.lib.yogl.stage.model.YoStageModelDelta;
import yo.lib.yogl.town.bench.BenchPart;
import yo.lib.yogl.town.bench.BenchSeat;
import yo.lib.yogl.town.cafe.Cafe;
import yo.lib.yogl.town.cafe.CafeChairLocation;
import yo.lib.yogl.town.car.Car;
import yo.lib.yogl.town.car.CarStreet;
import yo.lib.yogl.town.creature.CreatureContext;
import yo.lib.yogl.town.man.CarRideToDoorScript;
import yo.lib.yogl.town.man.Man;
import yo.lib.yogl.town.man.ManRouteScript;

public class StreetLife extends LandscapePart{
	
	/**
	 * These flags are static, so every instance shares them. The three flags below copy SPAWN_ALL
	 * when the class loads, and the constructor copies it again when debug logging is on.
	 */
	public static boolean SPAWN_ALL = true;
	public static boolean SPAWN_CARS = SPAWN_ALL;
	public static boolean SPAWN_CREATURES = SPAWN_ALL;
	public static boolean SPAWN_MEN = SPAWN_ALL;
	
	

	/**
	 * Filled by initMap in roads order. An intersection's streetIndex and avenueIndex point into
	 * these two lists.
	 */
	public ArrayList<Street> streets = new ArrayList<Street>();
	public ArrayList<Avenue> avenues = new ArrayList<Avenue>();

	/**
	 * Indices into the roads array given to initMap, not into streets. For roads [Street, Avenue,
	 * CarStreet], manStreetIndices is [0] and carStreetIndices is [2].
	 */
	public List<Integer> manStreetIndices;
	public List<Integer> carStreetIndices;
	public List<Road> roads;
	public List<Intersection> intersections;

	public Scaler projector;
	
	/**
	 * Keyed by location id, so a second location with the same id replaces the first. It is
	 * cleared on detach and on dispose, and after that getLocation returns null until the
	 * locations are added again.
	 */
	private HashMap<String, StreetLocation> myIdToLocationMap = new HashMap<String, StreetLocation>();
	public ArrayList<GateLocation> entranceLocations = new ArrayList<GateLocation>();
	public ArrayList<GateLocation> gateLocations = new ArrayList<GateLocation>();

	public ArrayList<BenchPart> benches = new ArrayList<BenchPart>();
	
	private Cafe myCafe = null;
	
	/**
	 * Which side cars drive in this country.
	 */
	public int countryTrafficSide = 2;
	
	public boolean avenueEntranceEnabled = false;
	
	public float identityVolumeZ = Float.NaN;
	
	/**
	 * Every actor added through addActor. It is kept in step with the content container's
	 * children, and isChild checks that agreement.
	 */
	private ArrayList<LandscapeActor> myActors = new ArrayList<LandscapeActor>();
	/**
	 * True only while doDetach runs, and while it is true addActor throws.
	 */
	private boolean myIsDetaching = false;
	private CreatureContext myCreatureContext = new CreatureContext();
	
	private MenController myMenController;
	private CarsController myCarsController;
	private CatsController myCatsController;
	private DogWalkersController myDogWalkersController;
	private BikesController myBikesController;
	private MotorbikesController myMotorbikesController;
	private CarriagesController myCarriagesController;
	private GhostsController myGhostsController;
	private ParticleManager myParticleManager;
	
	protected ArmatureFactoryLoadTask myArmatureFactoryCollectionLoadTask;
	protected ArmatureFactoryRegistry myArmatureFactoryCollection;
	
	protected SpriteTreeLoadTask myActorsSpriteTreeLoadTask;
	protected SpriteTree myActorsSpriteTree;
	
	/**
	 * Gives the creature context a back reference to this instance. With debug logging on, the
	 * static spawn flags are reset from SPAWN_ALL, which overrides any earlier change to them for
	 * all instances.
	 */
	public StreetLife(String landscapeId){
		super(landscapeId);
		myCreatureContext.streetLife = this;
		
		if (Logger.debugEnabled){
			SPAWN_CREATURES = SPAWN_ALL;
			SPAWN_MEN = SPAWN_ALL;
			SPAWN_CARS = SPAWN_ALL;
		}
	}
	
	/**
	 * Must run before findStreetForZ or before any intersection is used, since roads and the index
	 * lists stay null until then. Each road is given init before its coordinates are scaled.
	 */
	protected void initMap(Road[] roads, Intersection[] intersections){
		this.roads = Arrays.asList(roads);
		this.intersections = Arrays.asList(intersections);
		// Every street and avenue x and z, each avenue width and each car lane's z range are
		// multiplied by this factor, so later positions are in scaled units.
		float s = getVectorScale();
		
		manStreetIndices = new ArrayList<Integer>();
		carStreetIndices = new ArrayList<Integer>();
		
		Road road;
		int rl = roads.length;
		for(int i=0;i<rl;i++){
			road = roads[i];
			road.init(this);
			
			if(road instanceof Street){
				Street street = (Street)road;
				
				boolean isCarStreet = street instanceof CarStreet;
				if(isCarStreet)
					carStreetIndices.add(i);
				else
					manStreetIndices.add(i);
				
				streets.add(street);
				
				// Ids count within each kind, so roads [Street, Avenue, CarStreet] become
				// street-0, avenue-0 and street-1.
				road.id = "street-" + (streets.size()-1);
				
				// scale
				street.x1 *= s;
				street.x2 *= s;
				street.z1 *= s;
				street.z2 *= s;
				
				if(isCarStreet){
					CarStreet carStreet = (CarStreet)road;
					int ll = carStreet.lanes.length;
					for(int j=0;j<ll;j++){
						// Each lane is linked back to its street, and its z range is scaled along
						// with the street's.
						StreetLane lane = carStreet.lanes[j];
						lane.street = street;
						lane.z1 *= s;
						lane.z2 *= s;
					}
				}
				
			}else if(road instanceof Avenue){
				Avenue avenue = (Avenue)road;					
				avenues.add(avenue);
				
				road.id = "avenue-" + (avenues.size()-1);
				
				// scale
				avenue.x1 *= s;
				avenue.x2 *= s;
				avenue.z1 *= s;
				avenue.z2 *= s;
				avenue.width1 *= s;
				avenue.width2 *= s;
			}
		}
		
		// init crosses
		Intersection cross;
		int cl = intersections.length;
		for(int i=0;i<cl;i++){
			cross = intersections[i];
			// These indices refer to the streets and avenues lists built above, not to the roads
			// array. The link is made both ways, so the street and the avenue list the
			// intersection, and the intersection points back to both.
			Street street = streets.get(cross.streetIndex);
			Avenue avenue = avenues.get(cross.avenueIndex);
			
			street.intersections.add(cross);
			avenue.intersections.add(cross);
			
			cross.street = street;
			cross.avenue = avenue;
		}
		
	}
	
	@Override
	protected void doDispose(){
		
		myIdToLocationMap.clear();
		gateLocations.clear();
		
		if (myCafe != null){
			myCafe.dispose();
			myCafe = null;
		}
		
		if (myArmatureFactoryCollection != null){
			myArmatureFactoryCollection.dispose();
			myArmatureFactoryCollection = null;
		}
	}
	
	@Override
	protected void doAfterAttach(){
		
		ZOrderSorter.sortByZ(getContentContainer());
		
		// particle manager
		myParticleManager = new ParticleManager(myLandscape);
		
		// init LocationInfo related stuff
		reflectLocationInfo();
		
		myArmatureFactoryCollection.setSpriteTree(myActorsSpriteTree);
		
		myMenController = new MenController(this);
		if (SPAWN_MEN) myMenController.start();
		
		// cars controller
		myCarsController = doCreateCarsController();
		if (SPAWN_CARS) myCarsController.start();
		
		if (SPAWN_CREATURES) {
			// cats controller
			myCatsController = new CatsController(this);
			myCatsController.start();
		
			// dog walkers controller
			myDogWalkersController = new DogWalkersController(this);
			myDogWalkersController.start();
			
			// bikes controller
			myBikesController = new BikesController(this);
			myBikesController.start();
			
			// motorbikes controller
			myMotorbikesController = new MotorbikesController(this);
			myMotorbikesController.start();
			
			// carriages controller
			myCarriagesController = new CarriagesController(this);
			myCarriagesController.start();
			
			// ghosts controller
			myGhostsController = doCreateGhostsController();
			myGhostsController.start();
		}
		
		// attach cafe
		if(myCafe != null)
			myCafe.attach();
	}	
	
	@Override
	protected void doDetach(){
		
		myIdToLocationMap.clear();
		gateLocations.clear();
		myIsDetaching = true;
		clear();
		
		if(myCafe != null)
			myCafe.detach();
		
		if(myCarsController == null)
			throw new RuntimeException("myCarsController is null, myMenController=" + myMenController);
		
		// dispose controllers
		myMenController.dispose();
		myMenController = null;
		myCarsController.dispose();
		myCarsController = null;	
		
		if(myCatsController != null){
			myCatsController.dispose();
			myCatsController = null;	
		}
		
		if(myDogWalkersController != null){
			myDogWalkersController.dispose();
			myDogWalkersController = null;	
		}
		if(myBikesController != null){
			myBikesController.dispose();
			myBikesController = null;	
		}
		if(myMotorbikesController != null){
			myMotorbikesController.dispose();
			myMotorbikesController = null;	
		}
		if(myCarriagesController != null){
			myCarriagesController.dispose();
			myCarriagesController = null;	
		}
		if(myGhostsController != null){
			myGhostsController.dispose();
			myGhostsController = null;	
		}
		
		// dispose particle manager
		if(myParticleManager != null){
			myParticleManager.dispose();
			myParticleManager = null;
		}
		
		// Only the registry's link to the sprite tree is dropped; the registry itself stays, and
		// doAfterAttach links the tree again.
		myArmatureFactoryCollection.setSpriteTree(null);
		
		myIsDetaching = false;
	}
	
	/**
	 * Always takes the last actor, and loops as many times as there were actors at the start. Each
	 * removeActor must shrink the list by exactly one, or this throws. removeActor unsubscribes
	 * the dispose listener first, so the dispose call that follows does not re-enter removeActor.
	 */
	public void clear(){
		
		int al = myActors.size();
		LandscapeActor actor = null;
		for(int i=0;i<al;i++){
			
			actor = myActors.get(myActors.size() - 1);
			// An actor that is already disposed is only logged here; it is still removed and
			// disposed.
			if(actor.isDisposed())
				Logger.logSevere("actor is disposed, actor=" + actor);
			
			int beforeCount = myActors.size();
			removeActor(actor);
			int afterCount = myActors.size();
			if(beforeCount - 1 != afterCount)
				throw new RuntimeException("unexpected actors count on dispose");
			
			actor.dispose();
		}
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		reflectLocationInfo();
	}

	/**
	 * Returns null here. doAfterAttach starts the result when SPAWN_CARS is on, and doDetach
	 * throws if it is null, so a subclass must override this.
	 */
	protected CarsController doCreateCarsController() {
		return null;
	}
	
	/**
	 * Returns null here. doAfterAttach starts the result when SPAWN_CREATURES is on, so a subclass
	 * must override this for that case.
	 */
	protected GhostsController doCreateGhostsController() {
		return null;
	}
	
	public void setArmatureFactoryCollection(ArmatureFactoryRegistry armatureFactoryCollection) {
		myArmatureFactoryCollection = armatureFactoryCollection;
	}
	
	public ArmatureFactoryRegistry getArmatureFactoryCollection() {
		return myArmatureFactoryCollection;
	}
	
	public CreatureContext getCreatureContext(){
		return myCreatureContext;
	}
	
	/**
	 * Copies the traffic side from the stage model's location info. It runs on attach and again on
	 * every stage model change.
	 */
	private void reflectLocationInfo() {
		countryTrafficSide = getLandscape().getStageModel().getLocation().getInfo().getTrafficSide();
	}

	/**
	 * Scans roads in order and returns the first Street whose range holds z. z1 is the upper bound
	 * and z2 the lower, both inclusive: with z1 = 500 and z2 = 300, z = 300 and z = 500 match but
	 * 501 does not. Returns null when nothing matches. The bounds are already scaled, so z must be
	 * in scaled units too.
	 */
	public Street findStreetForZ(float z){
		float z1, z2;
		Road road;
		Street street;
		int rl = roads.size();
		for(int i=0;i<rl;i++){
			road = roads.get(i);
			if(road instanceof Street){
				street = (Street)road;
				
				z1 = street.z1;
				z2 = street.z2;
				
				if(z <= z1 && z >= z2)
					return street; //We found right street


			}
		}
		return null;
	}
	
	/**
	 * Entrances also go into the id map, but randomiseGate picks only from gateLocations.
	 */
	public void addEntranceLocation(GateLocation location){
		entranceLocations.add(location);
		addLocation(location);
	}
	
	public void addGateLocation(GateLocation location){
		gateLocations.add(location);
		addLocation(location);
	}
	
	public void addLocation(StreetLocation location){
		myIdToLocationMap.put(location.id, location);
	}
		
	public StreetLocation getLocation(String id){
		return myIdToLocationMap.get(id);
	}
	
	public void setCafe(Cafe cafe){
		myCafe = cafe;
	}
	public Cafe getCafe(){
		return myCafe;
	}

	
	public GateLocation randomiseGate(){
		return randomiseGate(null);
	}
	
	/**
	 * Draws a uniformly random index, and if that gate is exceptThis, takes the next one, wrapping
	 * to 0. With gates [A, B, C] and exceptThis B, a draw of 1 gives C and a draw of 2 also gives
	 * C. A single gate equal to exceptThis is still returned. With no gates, get throws, which is
	 * what haveGates guards against.
	 */
	public GateLocation randomiseGate(StreetLocation exceptThis){
		GateLocation location;
	
		int i = (int) (gateLocations.size() * Math.random());
		location = gateLocations.get(i);
		if(location == exceptThis){
			i++;
			i %= gateLocations.size();
		}
			
		location = gateLocations.get(i);
		
		return location;
	}

	
	/**
	 * Rejects calls made during detach and actors that are already added. It then puts the actor
	 * in both the list and the content container, so isChild stays consistent. Men and cars are
	 * reported to their controllers; other kinds are not. The dispose listener makes a disposed
	 * actor remove itself.
	 */
	public void addActor(LandscapeActor actor){
		
		if(myIsDetaching)
			throw new RuntimeException("addActor() called while detaching");
		
		if(myActors.indexOf(actor) != -1)
			throw new RuntimeException("StreetLife.addActor(), actor is already added, skipped");
		
		myActors.add(actor);
		getContentContainer().addChild(actor);
		
		if(actor instanceof Man)
			myMenController.afterAdded((Man)actor);
		else if(actor instanceof Car)
			myCarsController.afterAdded((Car)actor);
		
		// listen to dispose event
		actor.onDisposed.addListener(onActorDisposed);
	}
	
	/**
	 * Accepts an actor that has already left the container or the list. The container is touched
	 * only when it is the actor's parent, and a missing list entry is only logged. The men or cars
	 * controller is told of the removal in either case.
	 */
	public void removeActor(LandscapeActor actor){
		
		if(getContentContainer() == actor.parent)
			getContentContainer().removeChild(actor);
		
		actor.onDisposed.removeListener(onActorDisposed);
		
		// remove from actors pull
		int index = myActors.indexOf(actor);
		
		if(index != -1)
			myActors.remove(index);
		else
			Logger.logSevere("actor not found in myActors, name=" + actor.name);
				
		if(actor instanceof Man)
			myMenController.afterRemoved((Man)actor);
		else if(actor instanceof Car)
			myCarsController.afterRemoved((Car)actor);
	}
	
	@Override
	protected boolean doSpecialEvent(String eventName){
		if(CoreUtil.equalsNullSafe(eventName, "q")){
			onQ();
			return true;
		}

		if(CoreUtil.equalsNullSafe(eventName, "w")){
			onW();
			return true;
		}
		
		if(CoreUtil.equalsNullSafe(eventName, "e")){
			onE();
			return true;
		}
		return false;
	}
	
	/**
	 * Spawns one man through the men controller and seats another on the first bench.
	 */
	private void onQ(){
		getMenController().spawn(false);
		spawnFromBench();
	}
	
	private void onW(){
		streetToArea();
	}
	
	private void onE(){
		testCarPickAtDoorScript();
	}
	
	/**
	 * Walks a man from a point on the first avenue to a random entrance of the second street. The
	 * start z is scaled like the map, so 1024 is in unscaled map units.
	 */
	private void avenueToStreet(){
	
		Man man = getMenController().randomise(1);
		
		Avenue sourceAvenue = avenues.get(0);
		StreetLocation start = new StreetLocation();
		start.road = sourceAvenue;
		start.z = 1024* getVectorScale();
		
		Street destinationStreet = streets.get(1);
		StreetLocation finish = getMenController().randomiseStreetEntrance(destinationStreet, 1);
	
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(start, finish);
		
		ManRouteScript script = new ManRouteScript(man, route);
		man.runScript(script);

	}
	
	/**
	 * The start anchor is ID_START, so resolvePosition gives the street's x1 rather than x. The
	 * finish reuses the start's z on the avenue.
	 */
	private void streetToAvenue(){
		
		Man man = getMenController().randomise(1);
		
		Street street = streets.get(2);
		Avenue avenue = avenues.get(0);
		
		StreetLocation start = new StreetLocation();
		start.road = street;
		start.anchor = StreetLocation.ID_START;
		start.z = street.randomiseZ();
		start.x = 100*getVectorScale();
		
		StreetLocation finish = new StreetLocation();
		finish.road = avenue;
		finish.anchor = StreetLocation.ID_END;
		finish.z = start.z;
		
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(start, finish);
		
		ManRouteScript script = new ManRouteScript(man, route);
		man.runScript(script);
	}
	
	private void avenueToAvenue(){
		Man man = getMenController().randomise(1);
		
		Avenue sourceAvenue = avenues.get(0);
		Avenue destinationAvenue = avenues.get(1);
		
		
		StreetLocation finish = new StreetLocation();
		finish.road = destinationAvenue;
		finish.z = 616*getVectorScale();
		
		StreetLocation start = new StreetLocation();
		start.road = sourceAvenue;
		start.z = 800*getVectorScale();

		
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(start, finish);
		
		ManRouteScript script = new ManRouteScript(man, route);
		man.runScript(script);
	}
	
	

	/**
	 * The second entrance is cast to DoorLocation, so that entry must be one. A busy door ends the
	 * spawn with a log entry. The finish gate is drawn with the door excluded, which only matters
	 * when the door is also in gateLocations.
	 */
	private void spawnDoorMan(){
		
		Man man = getMenController().randomise(1);
		man.setSpeed(0.1f * getVectorScale());
		DoorLocation location = (DoorLocation) entranceLocations.get(1);
		
		if (location.isBusy()){
			Logger.logSevere("the door is busy");
			return;
		}
		
		GateLocation finish = randomiseGate(location);
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(location, finish);
		ManRouteScript script = new ManRouteScript(man, route);
		man.runScript(script);
		
	}
	
	/**
	 * The man is added before a seat is reserved, so when every seat on the first bench is taken
	 * he stays added with no seat.
	 */
	private void spawnFromBench(){
		Man man = getMenController().randomise(6);
		man.setSpeed(0.1f);
		addActor(man);

		BenchPart bench = benches.get(0);
		BenchSeat seat = bench.reserveSeat(man);
	
		if(seat == null){
			Logger.logSevere("All seats are busy");
			return;
		}

		bench.enter(seat);
		
	}
	
	
	
	/**
	 * Routes a man from x = 350 on the second street to the location registered under the id
	 * area2. The finish callback does nothing.
	 */
	private void streetToArea(){
		
		Man man = getMenController().randomise(6);
		man.setSpeed(0.1f);
		
		Street startingStreet = streets.get(1);
		StreetLocation start = new StreetLocation();
		start.road = startingStreet;
		start.x =  350;
		start.z = startingStreet.randomiseZ();
		
		StreetLocation finish = myIdToLocationMap.get("area2");
		
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(start, finish);

		ManRouteScript script = new ManRouteScript(man, route);
		script.onFinishCallback = new ScriptFinishListener(){

			@Override
			public void onEvent(Script event) {
			}
			
		};
		
		man.runScript(script);
	
	}
	
	/**
	 * Tries chair1, then chair2 if chair1 is busy, then chair3 if the chosen chair is busy. chair3
	 * is used without checking whether it is busy.
	 */
	private void streetToCafeChair(){
		Man man = getMenController().getFactory().createForType(6);
		man.randomise();
		
		Street startingStreet = streets.get(1);
		StreetLocation start = new StreetLocation();
		start.road = startingStreet;
		start.x =  500*getVectorScale();
		start.z = startingStreet.randomiseZ();
		
		CafeChairLocation chair1= (CafeChairLocation) getLocation("chair1");
		CafeChairLocation finish;
		
		if (chair1.isBusy()){
			finish = (CafeChairLocation) getLocation("chair2");
		} else {
			finish = chair1;
		}
		
		if (finish.isBusy()){
			finish = (CafeChairLocation) getLocation("chair3");
		}
		
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(start, finish);
		ManRouteScript script = new ManRouteScript(man, route);
		man.runScript(script);
	
	}
	
	/**
	 * The third gate must be a StreetDoorLocation and the first street a CarStreet. The script
	 * runs on the stage model's ticker and is passed 1 or 2 with equal odds.
	 */
	private void testCarPickAtDoorScript() {
		Man man = getMenController().randomise(1);
		StreetDoorLocation stop = (StreetDoorLocation) gateLocations.get(2);	
		CarStreet street = (CarStreet) streets.get(0);

		StreetLane lane = street.lanes[1];
	
		CarRideToDoorScript script = new CarRideToDoorScript(man, stop, (Math.random() < 0.5 ) ? 1 : 2);
		script.setPlay(true);	
		script.setTicker(getLandscape().getStageModel().ticker);
		script.start();
	}

	public boolean haveGates(){
		return gateLocations.size() != 0;
	}


	/**
	 * Container membership and list membership must agree. A mismatch throws with the actor's
	 * state; otherwise the shared answer is returned.
	 */
	public boolean isChild(LandscapeActor actor){
		boolean isInContainer = actor.parent == getContentContainer();
		boolean isInList = myActors.indexOf(actor) != -1;
		if(isInContainer != isInList)
			throw new RuntimeException("contract broken, actor=" + actor + 
					", actor.parent=" + actor.parent + 
					", container=" + getContentContainer() +
					", disposed=" + actor.isDisposed());
		return isInContainer;
	}
	
	
	public MenController getMenController(){
		return myMenController;
	}
	
	public CarsController getCarsController(){
		return myCarsController;
	}
	
	public CatsController getCatController(){
		return myCatsController;
	}
	
	public DogWalkersController getDogWalkersController(){
		return myDogWalkersController;
	}
	
	public BikesController getBikesController(){
		return myBikesController;
	}
	
	public MotorbikesController getMotorbikesController(){
		return myMotorbikesController;
	}
	
	public CarriagesController getCarriagesController(){
		return myCarriagesController;
	}
	
	public ParticleManager getParticleManager(){
		return myParticleManager;
	}
	
	public SpriteTree getActorsSpriteTree() {
		return myActorsSpriteTree;
	}
	
	public void debugSetActorsSpriteTree(SpriteTree actorsSpriteTree) {
		myActorsSpriteTree = actorsSpriteTree;
	}
	
	/**
	 * Every added actor carries this listener until removeActor. It casts the event to ActorEvent
	 * and removes that actor, which also unsubscribes the listener.
	 */
	EventListener onActorDisposed = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			LandscapeActor actor = (LandscapeActor)((ActorEvent)event).actor;
			removeActor(actor);
		}
	};



}
