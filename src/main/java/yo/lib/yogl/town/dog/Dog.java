/*
 * Builds a dog creature with a DogBody from the "dog" armature factory, a unique name from a
 * shared counter, and four tap sounds. Each tick advances the body animation only while it plays,
 * then runs the base creature tick. A tap plays one of the tap sounds.
 */
package yo.lib.yogl.town.dog;

import dragonBones.ArmatureFactory;

import rs.lib.display.TouchInputEvent;

import yo.lib.yogl.town.creature.Creature;
import yo.lib.yogl.town.creature.CreatureContext;

public class Dog extends Creature {
	public static final float ANIMATION_SPEED = 20;
	public static final float VECTOR_SCALE = 0.35f;
	
	public Dog (CreatureContext context) {
		super(context);
		ArmatureFactory factory = context.getArmatureFactoryCollection().getFactory("dog");
		name = "dog-" + ourNameCounter;
		ourNameCounter += 1;
		
		myBody = new DogBody(this, factory);
		tapSoundNames = new String[] { "dog-05", "dog-06", "dog-07", "dog-08" };
		tapVolumeFactor = 0.2f;
	}
	
	@Override
	protected void doDispose () {
		super.doDispose();
	}
	
	@Override
	public void tick (float deltaTime) {
		if (isDisposed())
			return;
		// The body is advanced by deltaTime / 1000, so 16 becomes 0.016, while super.tick still
		// receives the undivided value.
		float dt = deltaTime / 1000;
		if (myBody.isPlay())
			myBody.advanceTime(dt);
		super.tick(deltaTime);
	}

	@Override
	protected void doTap (TouchInputEvent event) {
		makeTapSound();
	}
	
	public DogBody getDogBody () {
		return (DogBody) myBody;
	}
	
	public void randomise () {
		getDogBody().randomise();
	}
}
