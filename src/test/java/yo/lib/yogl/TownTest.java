/*
 * Runs town actors on a test YoStage through YoglTestSupport, with every scene call made on the GL
 * thread by onGl. A dog walks to a target, girls and men dress for the feels-like temperature,
 * children keep their animation speeds, and a car drives a street set up by a test landscape.
 * TownValley and TownStreetLife give that street: one car street with two lanes, whose actors are
 * preloaded and handed over on attach.
 */
package yo.lib.yogl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.armature.cache.ArmatureFactoryLoadTask;
import rs.lib.display.DisplayObject;
import rs.lib.armature.cache.ArmatureFactoryRegistry;
import rs.lib.task.CompositeTask;
import rs.lib.task.BaseTask;
import rs.lib.texture.SpriteTreeDiskLoadTask;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.yogl.landscape.LandscapeIds;
import yo.lib.yogl.landscapes.valley.ValleyLandscape;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeLoadTask;
import yo.lib.yogl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.yogl.town.car.CarStreet;
import yo.lib.yogl.town.car.ClassicCarStreetRideScript;
import yo.lib.yogl.town.car.Rover;
import yo.lib.yogl.town.street.CarsController;
import yo.lib.yogl.town.street.Intersection;
import yo.lib.yogl.town.street.Road;
import yo.lib.yogl.town.street.StreetLane;
import yo.lib.yogl.town.street.StreetLife;
import yo.lib.yogl.town.creature.CreatureContext;
import yo.lib.yogl.town.creature.ProfileWalkScript;
import yo.lib.yogl.town.dog.Dog;
import yo.lib.yogl.town.man.Boy;
import yo.lib.yogl.town.man.Girl;
import yo.lib.yogl.town.man.GirlBody;
import yo.lib.yogl.town.man.Man;
import yo.lib.yogl.town.man.NewMan;
import yo.lib.yogl.town.man.NewManBody;

@RunWith(RobolectricTestRunner.class)
public class TownTest {
	/**
	 * Every test assigns this, either directly or through loadActors, so tearDown always has one
	 * to dispose.
	 */
	private YoglTestSupport t;

	@After
	public void tearDown() throws Exception {
		t.dispose();
	}

	/**
	 * A dog built from its skeleton file walks to a target: its armature animates with the frames
	 * and the walk is checked at the end of each animation loop.
	 */
	@Test
	public void dogWalksToItsTargetAsFramesAdvance() throws Exception {
		t = new YoglTestSupport();
		t.createStage();
		// onGl runs the lambda on the GL thread and returns its result to the test thread.
		ArmatureFactoryLoadTask armatures = t.onGl(() -> {
			ArmatureFactoryLoadTask task = new ArmatureFactoryLoadTask("town");
			task.addArmatures(new String[] { "dog" }, 1);
			return task;
		});
		t.run(armatures);
		SpriteTreeDiskLoadTask actors = t.onGl(() -> new SpriteTreeDiskLoadTask(t.renderer, "town/actors"));
		t.run(actors);
		ArmatureFactoryRegistry registry = armatures.factoryRegistry;
		assertNotNull(registry);
		Dog dog = t.onGl(() -> {
			// The registry gets the sprite tree before the dog is created from it.
			registry.setSpriteTree(actors.getSpriteTree());
			CreatureContext context = new CreatureContext();
			context.landscape = t.stage.getLandscape();
			context.setArmatureFactoryCollection(registry);
			Dog d = new Dog(context);
			d.randomise();
			d.setSpeed(0.1f);
			d.setX(0);
			t.stage.addChild(d);
			return d;
		});
		ProfileWalkScript walk = t.onGl(() -> {
			ProfileWalkScript s = new ProfileWalkScript(dog);
			s.setTargetX(100);
			dog.runScript(s);
			return s;
		});
		float startX = dog.getX();
		HashSet<Float> legRotations = new HashSet<Float>();
		// At most 200 steps of 40 each; the loop stops early once the walk script ends.
		for (int i = 0; i < 200 && t.onGl(() -> walk.isRunning()); i++) {
			legRotations.add(t.onGl(() -> {
				dog.tick(40);
				// The rotation of one leg bone is collected each step, so the set grows only while
				// the leg moves.
				return ((DisplayObject)dog.getBody().getCurrentArmature().findBone("L11").getDisplay()).getRotation();
			}));
		}
		assertFalse(walk.isRunning());
		assertFalse(walk.isCancelled());
		// The walk stops exactly on the target, within 0.001.
		assertEquals(100, dog.getX(), 0.001);
		assertTrue(startX < dog.getX());
		assertEquals("walk", t.onGl(() -> dog.getBody().getCurrentArmature().getAnimation().getAnimationName()));
		// the legs moved with the walk animation
		assertTrue(legRotations.size() > 2);
	}

	/**
	 * A girl dresses for the feels-like temperature: trousers are never picked at 15°, and have a
	 * chance of 0.1 in the cold (0° and below) as in the heat (30° and above).
	 */
	@Test
	public void girlWearsTrousersInTheColdButNotAtFifteen() throws Exception {
		MomentWeather weather = new MomentWeather();
		CreatureContext context = loadActors(weather);
		GirlBody body = t.onGl(() -> (GirlBody) new Girl(context).getBody());
		int[] pants = new int[2];
		// The loop alternates 15 and -10 on the same weather object the context holds, so each
		// randomise reads the value just set.
		for (int i = 0; i < 300; i++) {
			weather.feelsLikeTemperature.safeValue = 15;
			body.randomise();
			if (body.pants) pants[0]++;
			weather.feelsLikeTemperature.safeValue = -10;
			body.randomise();
			if (body.pants) pants[1]++;
		}
		assertEquals(0, pants[0]);
		// With a chance of 0.1 per round, all 300 rounds missing has odds of 0.9^300, about 2e-14.
		assertTrue("trousers at -10: " + pants[1], pants[1] > 0);
	}

	/** A girl and a boy keep their own animation speeds after randomise: 15.6 and 40 at vector scale 1, not a man's 13 and 30. */
	@Test
	public void childrenKeepTheirAnimationSpeedsWhenRandomised() throws Exception {
		MomentWeather weather = new MomentWeather();
		// Only the plain temperature is set here.
		weather.temperature.value = 15;
		CreatureContext context = loadActors(weather);
		Man[] children = t.onGl(() -> {
			Man[] men = {new Girl(context), new Boy(context)};
			for (Man man : men) {
				// vectorScale is set to 1 before randomise because the children divide their
				// speeds by it, so the results are the raw 15.6 and 40.
				man.vectorScale = 1;
				man.randomise();
			}
			return men;
		});
		for (Man child : children) {
			assertEquals(15.6f, child.animationXSpeed, 0.001);
			assertEquals(40f, child.animationZSpeed, 0.001);
		}
	}

	/**
	 * An ordinary man dresses for the feels-like temperature: boots have a chance in the cold
	 * (-10°) and none at 20°.
	 */
	@Test
	public void newManWearsBootsInTheCold() throws Exception {
		MomentWeather weather = new MomentWeather();
		CreatureContext context = loadActors(weather);
		NewManBody body = t.onGl(() -> (NewManBody) new NewMan(context).getBody());
		// shoe index 0 is the boot
		int[] boots = new int[2];
		for (int i = 0; i < 300; i++) {
			weather.feelsLikeTemperature.safeValue = 20;
			body.randomise();
			// The same 300 alternating rounds as the girl test, counting boots at each
			// temperature.
			if (body.shoeIndex == 0) boots[0]++;
			weather.feelsLikeTemperature.safeValue = -10;
			body.randomise();
			if (body.shoeIndex == 0) boots[1]++;
		}
		assertEquals(0, boots[0]);
		assertTrue("boots at -10: " + boots[1], boots[1] > 0);
	}

	/**
	 * A car on the street of a town landscape drives its ride script: it starts, speeds up and
	 * moves along its lane as frames advance.
	 */
	@Test
	public void carDrivesAlongItsStreetAsFramesAdvance() throws Exception {
		// no random spawns: the test drives one car
		StreetLife.SPAWN_ALL = false;
		StreetLife.SPAWN_MEN = false;
		StreetLife.SPAWN_CARS = false;
		StreetLife.SPAWN_CREATURES = false;
		t = new YoglTestSupport();
		t.createStage();
		t.onGl(() -> {
			LandscapeInfo info = LandscapeIds.requestNativeInfo(LandscapeIds.VALLEY);
			// The native valley info is pointed at the test subclass, so the load factory builds a
			// TownValley with its street life.
			info.setLandscapeClass((Class) TownValley.class);
			return null;
		});
		LandscapeLoadTask task = t.onGl(() -> LandscapeLoadTaskFactory.build(t.stage, LandscapeIds.VALLEY));
		t.run(task);
		// The message carries the task's error if the load failed.
		assertTrue("load failed: " + task.getError(), task.isSuccess());
		TownValley landscape = (TownValley) task.landscape;
		t.onGl(() -> {
			t.stage.selectLandscape(landscape);
			return null;
		});
		// A few frames let the selected landscape attach its street life before it is checked.
		t.frames(3);
		TownStreetLife life = landscape.streetLife;
		assertTrue(t.onGl(() -> life.isAttached()));

		Rover car = t.onGl(() -> {
			Rover c = new Rover(life);
			c.randomise();
			// Wide bounds so the car cannot leave its allowed range during the run.
			c.setLeft(-100000);
			c.setRight(100000);
			c.randomiseLocation(false);
			c.runScript(new ClassicCarStreetRideScript(c));
			return c;
		});
		// The car ends up in the street life's content container.
		assertSame(life.getContentContainer(), car.parent);
		float startX = car.getScreenX();
		// Multiplying by this sign makes the movement check pass for either direction of travel.
		int sign = car.getDirectionSign();
		for (int i = 0; i < 100; i++) {
			t.onGl(() -> {
				car.tick(40);
				return null;
			});
		}
		// A positive speed after 100 steps of 40 shows the ride script has started and
		// accelerated.
		assertTrue(car.xSpeed > 0);
		assertTrue((car.getScreenX() - startX) * sign > 0);
		assertTrue(t.onGl(() -> car.getScript() != null && car.getScript().isRunning()));
	}

	/** The valley with a street life of one two-lane car street. */
	public static class TownValley extends ValleyLandscape {
		public TownStreetLife streetLife;

		@Override
		protected void doInit() {
			super.doInit();
			streetLife = new TownStreetLife();
			// Added to the land part's season book; the car test expects it attached a few frames
			// after the landscape is selected.
			myLandPart.seasonBook.add(streetLife);
		}
	}

	public static class TownStreetLife extends StreetLife {
		private ArmatureFactoryLoadTask myArmatureTask;
		private SpriteTreeDiskLoadTask mySpriteTreeTask;

		public TownStreetLife() {
			super(null);
		}

		@Override
		protected void doInit() {
			StreetLane[] lanes = new StreetLane[] { new StreetLane(120, 110, 2), new StreetLane(100, 90, 1) };
			// One car street from 0 to 800 with the two lanes above, and no intersections.
			initMap(new Road[] { new CarStreet(0, 800, 120, 90, lanes) }, new Intersection[0]);
		}

		@Override
		protected BaseTask doCreatePreloadTask() {
			// The same dog armature and town actors the dog test loads, preloaded with the
			// landscape.
			myArmatureTask = new ArmatureFactoryLoadTask("town");
			myArmatureTask.addArmatures(new String[] { "dog" }, 1);
			mySpriteTreeTask = new SpriteTreeDiskLoadTask(getLandscape().getYoStage().getRenderer(), "town/actors");
			CompositeTask c = new CompositeTask();
			c.add(myArmatureTask);
			c.add(mySpriteTreeTask);
			return c;
		}

		@Override
		protected void doAfterAttach() {
			// The loaded actors are assigned before the base attach step runs.
			myArmatureFactoryCollection = myArmatureTask.factoryRegistry;
			myActorsSpriteTree = mySpriteTreeTask.getSpriteTree();
			super.doAfterAttach();
		}

		@Override
		protected CarsController doCreateCarsController() {
			return new CarsController(this);
		}
	}

	/** Loads the town actors and gives a creature context over them with the given weather. */
	private CreatureContext loadActors(MomentWeather weather) throws Exception {
		// Assigning t here lets tearDown dispose it for the tests that call this.
		t = new YoglTestSupport();
		SpriteTreeDiskLoadTask actors = t.onGl(() -> new SpriteTreeDiskLoadTask(t.renderer, "town/actors"));
		t.run(actors);
		return t.onGl(() -> {
			CreatureContext context = new CreatureContext();
			// The test keeps this same weather object, so later changes to it are seen by bodies
			// built from this context.
			context.weather = weather;
			// The registry is built over the sprite tree alone; no armatures are loaded for these
			// tests.
			context.setArmatureFactoryCollection(new ArmatureFactoryRegistry(actors.getSpriteTree()));
			return context;
		});
	}
}
