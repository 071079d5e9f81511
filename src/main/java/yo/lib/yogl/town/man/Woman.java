/*
 * Female town figure: builds its body from the "woman" armature factory, sets six laugh tap
 * sounds, allows sitting front, and on randomise may enlarge its scale by a factor in [1.0, 1.1)
 * before the base randomisation.
 */
package yo.lib.yogl.town.man;

import dragonBones.ArmatureFactory;

import rs.lib.util.TextUtil;

import yo.lib.yogl.town.creature.CreatureContext;

public class Woman extends Man {

	public Woman(CreatureContext context) {
		super(context);
		
		ArmatureFactory af = context.getArmatureFactoryCollection().getFactory("woman");
		setBody(new WomanBody(this, af));	
		
		tapSoundNames = new String[6];			
		for(int i = 0; i < tapSoundNames.length; i++)
			tapSoundNames[i] = "woman_laugh-" + TextUtil.twoDigits(i + 1);
		
		canSitFront = true;
	}
	
	
	@Override
	public void randomise() {
		
		if(randomHeight)
			setIdentityScale((float)(getIdentityScale()*(1.0 + 0.1f * Math.random())));
		
		super.randomise();
	}
}
