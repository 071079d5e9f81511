/*
 * Builds a cat creature from the cat armature factory, with a CatBody, a numbered name and two tap
 * sounds. Each tick advances the armature, when it is playing, before the base creature tick.
 */
package yo.lib.yogl.town.cat;

import dragonBones.ArmatureFactory;

import rs.lib.display.TouchInputEvent;

import yo.lib.yogl.town.creature.Creature;
import yo.lib.yogl.town.creature.CreatureContext;

/**
 * Creature with a "cat" armature body that strolls the streets and mews when tapped.
 */
public class Cat extends Creature {

	public Cat(CreatureContext context) {
		super(context);
		ArmatureFactory factory = context.getArmatureFactoryCollection().getFactory("cat");
		name = "cat-" + ourNameCounter;
		// Incrementing the counter gives the next cat the next number.
		ourNameCounter += 1;

		myBody = new CatBody(this, factory);
		tapSoundNames = new String[] { "cat-01", "cat-02" };
		// Tap sound volume is scaled by a factor of 0.2.
		tapVolumeFactor = 0.2f;
	}

	@Override
	public void tick(float deltaTime) {
		if (isDisposed()) return;
		// Ticks arrive in milliseconds while the armature advances in seconds.
		if (myBody.isPlay()) myBody.advanceTime(deltaTime / 1000);
		super.tick(deltaTime);
	}

	@Override
	protected void doTap(TouchInputEvent event) {
		makeTapSound();
	}

	public CatBody getCatBody() {
		return (CatBody)myBody;
	}

	public void randomise() {
		getCatBody().randomise();
	}
}
