/*
 * Male town figure whose look depends on a role. It builds its body from the "new_man" armature
 * factory and sets six laugh tap sounds. On randomise it either configures the bear role, or
 * scales its height and, when no role is set, draws one weighted by temperature before the base
 * randomisation runs. A bear's tap doubles its speed in place of the base reaction, and toasting
 * is passed on only to a cafe script.
 */
package yo.lib.yogl.town.man;

import dragonBones.ArmatureFactory;

import rs.lib.Logger;
import rs.lib.display.TouchInputEvent;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.TextUtil;

import yo.lib.yogl.town.cafe.ManCafeScript;
import yo.lib.yogl.town.creature.CreatureContext;

public class NewMan extends Man {
	
	/**
	 * Roles are numbered from 1 upward; DEFAULT_ROLE_COUNT is taken as 6 before BEAR, so BEAR,
	 * MOROZ and CLAUS never come from randomiseRole and must be assigned directly.
	 */
	private static int ROLE_COUNT = 1;
	public static final int CAPITALIST = ROLE_COUNT++;
	public static final int BUBBA = ROLE_COUNT++;
	public static final int SUMMER_COSTUME = ROLE_COUNT++;
	public static final int SOLDIER = ROLE_COUNT++;
	public static final int BIKER = ROLE_COUNT++;
	private static int DEFAULT_ROLE_COUNT = ROLE_COUNT;	
	public static final int BEAR = ROLE_COUNT++;
	public static final int MOROZ = ROLE_COUNT++;
	public static final int CLAUS = ROLE_COUNT++;

	
	public NewMan(CreatureContext context) {		
		super(context);
		
		ArmatureFactory af = context.getArmatureFactoryCollection().getFactory("new_man");
		setBody(new NewManBody(this, af));				
		
		tapSoundNames = new String[6];			
		for(int i = 0; i < tapSoundNames.length; i++)
			tapSoundNames[i] = "man_laugh-" + TextUtil.twoDigits(i + 1);
		
		canSitFront = true;
	}
	

	@Override
	public void randomise() {
		
		if(role == BEAR) {
			randomHeight = false;
			profileProjection = true;
			canHoldUmbrella = false;
			tapSoundNames = new String[] {"kalinka"};
			super.randomise();
			return;
		}
		
		// Enlarges by a factor in [1.0, 1.1).
		if(randomHeight)
			setIdentityScale((float)(getIdentityScale()*(1.0 + 0.1f * Math.random())));
			
		float temperature = getWeather().temperature.value;
		// A NaN temperature is only logged, and the role draw still runs with it.
		if(Float.isNaN(temperature)) {
			Logger.logSevere("NewMan temperature is NaN");
		}
		if(role == NO)
			randomiseRole(temperature);
		
		super.randomise();
	}
		
	
	public void randomiseRole(float temperature) {
		// Weights are indexed by role and sized to the default roles only. Sitting figures get no
		// capitalist or soldier weight; the capitalist weight scales MathUtil.map of temperature
		// over 15 to 22 onto 1 to 0, and the summer roles map 20 to 25 onto 0 to 1.
		float[] roleProbs = new float[DEFAULT_ROLE_COUNT];
		roleProbs[CAPITALIST] = (requireSit ? 0 : 0.5f * MathUtil.map(temperature, 15, 22, 1, 0));
		roleProbs[NO] = 0.9f - roleProbs[CAPITALIST];
		roleProbs[SOLDIER] = (requireSit ? 0 : 0.1f);
		roleProbs[BUBBA] = 0.1f * MathUtil.map(temperature, 20, 25, 0, 1);
		roleProbs[SUMMER_COSTUME] = 0.1f * MathUtil.map(temperature, 20, 25, 0, 1);
		roleProbs[BIKER] = 0.05f;;
				
		role = RandomUtil.pickWeightedIndex(roleProbs);
	}
	
	
	@Override
	protected void doToast() {
		if(!(myScript instanceof ManCafeScript)) {
			Logger.logSevere("Man.doToast(), myScript is not ManCafeScript, skipped");
			return;
		}
		((ManCafeScript)myScript).requestToast();
	}

	
	@Override
	protected void doTap(TouchInputEvent t) {
		if(role == BEAR) {
			makeTapSound();
			// Each tap doubles the bear's speed again, and updateXSpeed applies the new speed.
			setSpeed(getSpeed() * 2);
			updateXSpeed();
			return;
		}
		super.doTap(t);
	}


}
