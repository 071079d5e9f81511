/*
 * A Man built with the armature from the "girl" factory, starting at age 16. randomise sets
 * walking speeds inversely to vectorScale and shrinks the identity scale by an age-based infant
 * factor.
 */
package yo.lib.yogl.town.man;

import dragonBones.ArmatureFactory;

import yo.lib.yogl.town.creature.CreatureContext;

public class Girl extends Man {

	public Girl(CreatureContext cc) {
		super(cc);

		ArmatureFactory factory = cc.getArmatureFactoryCollection().getFactory("girl");
		setBody(new GirlBody(this, factory));
		age = 16;
	}

	@Override
	public void randomise() {
		super.randomise();
		animationXSpeed = 15.6f / vectorScale;
		animationZSpeed = 40f / vectorScale;

		setIdentityScale(getIdentityScale() * AnthropoUtil.getInfantScaleForAge(age));
	}
}
