package yo.lib.yogl.town.man;

import yo.lib.yogl.town.creature.CreatureContext;

/**
 * A boy: a man's body at a child's scale for his age.
 */
public class Boy extends NewMan {

	public Boy(CreatureContext cc) {
		super(cc);
		age = 10;
		canSitFront = false;
	}

	@Override
	public void randomise() {
		super.randomise();
		// Like the girl, speeds are divided by vectorScale, which must be set first.
		animationXSpeed = 15.6f / vectorScale;
		animationZSpeed = 40f / vectorScale;

		setIdentityScale(getIdentityScale() * AnthropoUtil.getInfantScaleForAge(age));
	}
}
