package yo.lib.yogl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.armature.cache.ArmatureFactoryLoadTask;
import rs.lib.display.DisplayObject;
import rs.lib.armature.cache.ArmatureFactoryRegistry;
import rs.lib.texture.SpriteTreeDiskLoadTask;

import yo.lib.yogl.town.creature.CreatureContext;
import yo.lib.yogl.town.creature.ProfileWalkScript;
import yo.lib.yogl.town.dog.Dog;

@RunWith(RobolectricTestRunner.class)
public class TownTest {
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
			registry.setSpriteTree(actors.getTask());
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
		for (int i = 0; i < 200 && t.onGl(() -> walk.isRunning()); i++) {
			legRotations.add(t.onGl(() -> {
				dog.tick(40);
				return ((DisplayObject)dog.getBody().getCurrentArmature().findBone("L11").getDisplay()).getRotation();
			}));
		}
		assertFalse(walk.isRunning());
		assertFalse(walk.isCancelled());
		assertEquals(100, dog.getX(), 0.001);
		assertTrue(startX < dog.getX());
		assertEquals("walk", t.onGl(() -> dog.getBody().getCurrentArmature().getAnimation().getAnimationName()));
		// the legs moved with the walk animation
		assertTrue(legRotations.size() > 2);
	}
}
