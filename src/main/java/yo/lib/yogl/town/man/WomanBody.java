/*
 * Dresses a woman figure. randomise picks hair, clothing, accessories and colours from the current
 * weather's feels-like temperature and cloud cover, and stores the choices in fields.
 * buildArmature then applies those fields to the armature returned by the superclass, by
 * recolouring, toggling or removing named child display objects under its bones, so randomise has
 * to run first for its choices to appear. Each garment family is an int index whose constants come
 * from a running counter, and that counter's final value sizes the matching weight array.
 */
package yo.lib.yogl.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.color.ColorUtil;
import rs.lib.color.Hsl;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.CoreUtil;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherSky;

public class WomanBody  extends ManBody {

	public static final int SIT_FRONT_POSTURE_COUNT = 8;

	/**
	 * Hair indices start at 0 (SHORT=0 through HAIR3=4, leaving HAIR_COUNT at 5), so every slot of
	 * pHair is a real style with no "none" slot.
	 */
	private static int HAIR_COUNT = 0;
	private static final int SHORT = HAIR_COUNT++;
	private static final int LONG = HAIR_COUNT++;
	private static final int HAIR1 = HAIR_COUNT++;
	private static final int HAIR2 = HAIR_COUNT++;
	private static final int HAIR3 = HAIR_COUNT++;
	
	/**
	 * Starting at 1 keeps index 0 free to mean "no hat": HAT=1, CAP=2, BERET=3 and HAT_COUNT ends
	 * at 4; the neck garment, skirt and bag counters below use the same scheme.
	 */
	private static int HAT_COUNT = 1;
	private static final int HAT = HAT_COUNT++;
	private static final int CAP = HAT_COUNT++;
	private static final int BERET = HAT_COUNT++;
	
	private static int SHOE_COUNT = 0;
	private static final int BOOT = SHOE_COUNT++;
	private static final int SHOE = SHOE_COUNT++;
	
	private static int NECK_GARMENT_COUNT = 1;
	private static final int COLLAR = NECK_GARMENT_COUNT++;
	private static final int SCARF = NECK_GARMENT_COUNT++;

	private static int SKIRT_COUNT = 1;
	private static final int SKIRT = SKIRT_COUNT++;
	private static final int MINI_SKIRT = SKIRT_COUNT++;

	/**
	 * Takes the next free value from the inherited HAND_BEHAVIOR_COUNT counter and advances it, so
	 * this behavior stays distinct from the ones the superclass declares.
	 */
	public static final int HAND_BABY_CARRIAGE = HAND_BEHAVIOR_COUNT++;
	
	private static int BAG_COUNT = 1;
	private static final int HAND_BAG = BAG_COUNT++;
	private static final int BIG_BAG = BAG_COUNT++;

	private Woman myWoman;
	private int hairIndex = SHORT;
	/**
	 * Static initialisers run before any instance is created, so these arrays get the final counts
	 * (pHair has 5 slots, pShoe has 2).
	 */
	private float[] pHair = new float[HAIR_COUNT];

	private float[] pShoe = new float[SHOE_COUNT];
	private int shoeIndex = SHOE;

	private float[] pNeckGarments = new float[NECK_GARMENT_COUNT];
	private boolean sunglasses = false;
	private boolean collar = false;
	private boolean scarf = false;

	private boolean coat = false;
	
	private boolean jacket = false;
	private int jacketColor = 0xFFFFFF;
	
	private boolean blouse = false;
	private int blouseColor = 0xFFFFFF;
	
	private boolean strap = false;
	private int strapColor = 0xFFFFFF;

	private float[] pSkirt = new float[SKIRT_COUNT];
	private int skirt = 0;
	private int skirtColor = 0x303030;

	private boolean sleeves = false;
	private boolean gloves = false;
	private int glovesColor = 0xFFFFFF;

	private float[] pBag = new float[BAG_COUNT];
	private int bag = 0;
	private int bagColor = 0xFFFFFF;
	
	public WomanBody(Woman myWoman, ArmatureFactory factory) {
		super(myWoman, factory);
		this.myWoman = myWoman;
		// Overrides the posture count inherited from the superclass with this class's value of 8.
		sitFrontPostureCount = SIT_FRONT_POSTURE_COUNT;
	}
	
	@Override
	public Armature buildArmature(String libRef) {
		// The superclass builds the armature first; the steps below only adjust display objects
		// that already hang under its bones.
		Armature armature = super.buildArmature(libRef);
		updateHead(armature);
		updateBody(armature);
		updateHands(armature);
		updateLegs(armature);
		return armature;
	}

	private void updateHead(Armature armature) {
		Bone headBone = armature.findBone("Head");
		DisplayObjectContainer head = (DisplayObjectContainer)headBone.getDisplay();
		// Heads name their tinted base shape either "skin" or "face", so the second name is tried
		// when the first is absent.
		DisplayObject rect = head.getChildByName("skin");
		if (rect == null) {
			rect = head.getChildByName("face");
		}
		rect.setColorLight(skinTone);
		DisplayObject brow = head.getChildByName("brow");
		if (brow != null) {
			brow.setColor(hairColor);
		}
		// Sunglasses are taken out of the head container instead of being hidden.
		DisplayObject view = head.getChildByName("sunglasses");
		if (view != null && !sunglasses) {
			head.removeChild(view);
		}
		updateHair(head);
		updateHat(head);
	}
	
	/**
	 * Exactly one of the five hair children gets true, the one whose constant equals hairIndex,
	 * and all of them receive hairColor.
	 */
	protected void updateHair(DisplayObjectContainer head) {
		childWithColor(hairIndex == SHORT, head, "hairShort", hairColor);
		childWithColor(hairIndex == LONG, head, "hairLong", hairColor);
		childWithColor(hairIndex == HAIR1, head, "hair1", hairColor);
		childWithColor(hairIndex == HAIR2, head, "hair2", hairColor);
		childWithColor(hairIndex == HAIR3, head, "hair3", hairColor);
	}
	
	protected void updateHat(DisplayObjectContainer head) {
		// The plain hat uses two pieces, front and back, and both follow the same flag; hatIndex 0
		// gives false to every hat piece.
		boolean hat = hatIndex == HAT;
		childWithColor(hat, head, "hat", hatColor);
		childWithColor(hat, head, "hatBack", hatColor);
		childWithColor(hatIndex == CAP, head, "cap", hatColor);
		childWithColor(hatIndex == BERET, head, "beret", hatColor);
		updateHelmet(head);
	}
	
	private void updateBody(Armature armature) {
		Bone bone = armature.findBone("CoatBody");
		DisplayObjectContainer body = (DisplayObjectContainer) bone.getDisplay();
		childWithLight(collar, body, "collar", coatColor);
		childWithLight(scarf, body, "scarf", coatColor);
		childWithLight(jacket, body, "jacket", jacketColor);
		childWithLight(coat, body, "coat", coatColor);
		childWithLight(blouse, body, "blouse", blouseColor);
		childWithLight(skirt == SKIRT, body, "skirt", skirtColor);
		childWithLight(skirt == MINI_SKIRT, body, "miniSkirt", skirtColor);
		childWithLight(strap, body, "strap", strapColor);
		// Buttons are kept only when there is a coat and no jacket; in every other case they are
		// removed from the body.
		DisplayObject buttons = body.getChildByName("buttons");
		if (buttons != null && (!coat || jacket)) {
			body.removeChild(buttons);
		}
	}

	private void updateHands(Armature armature) {
		Bone bone = armature.findBone("HandDown");
		if (bone != null) {
			// Whether this bone shows depends only on primaryHandBehavior, and it is dressed only
			// when visible.
			bone.setVisible(primaryHandBehavior == HAND_DOWN);
			if (bone.isVisible()) {
				updateHand(armature, "Down");
			}
		}

		bone = armature.findBone("HandBabyCarriage");
		if (bone != null) {
			bone.setVisible(primaryHandBehavior == HAND_BABY_CARRIAGE);
			if (bone.isVisible()) {
				updateHand(armature, "BabyCarriage");
			}
		}

		// The umbrella hand goes through the same sleeve and glove logic as the two side hands.
		updateHand(armature, "Left");
		updateHand(armature, "Right");
		updateHand(armature, "Umbrella");
	}
	
	private void updateHand(Armature armature, String side) {
		Bone bone = armature.findBone("Hand" + side);
		DisplayObjectContainer sleeve = null;
		DisplayObjectContainer forearm = null;
		DisplayObjectContainer shoulder = null;
		DisplayObjectContainer palm;
		// A jacket's colour takes priority over the coat's for sleeves.
		int color = jacket ? jacketColor : coatColor;

		if (bone != null) {
			// The hand holding something is hidden because another bone draws it; pushing a baby
			// carriage always hides the right hand, whatever myPrimaryHandSide says.
			boolean primary = (primaryHandBehavior != HAND_MOTION && CoreUtil.equalsNullSafe(myPrimaryHandSide, side)) 
					|| (primaryHandBehavior == HAND_BABY_CARRIAGE && CoreUtil.equalsNullSafe(side, "Right"));
			if (primary) {
				bone.setVisible(false);
				return;
			}
			palm = (DisplayObjectContainer) bone.getDisplay();
			// A palm with a "shoulder" child has a separate forearm child; without one, the palm
			// itself holds the sleeve, skin and glove pieces.
			shoulder = (DisplayObjectContainer) palm.getChildByName("shoulder");
			if (shoulder != null) {
				forearm = (DisplayObjectContainer) palm.getChildByName("forearm");
			}
			else {
				sleeve = palm;
			}

			childWithLight(bag == HAND_BAG, palm, "handBag", bagColor);
			childWithLight(bag == BIG_BAG, palm, "bigBag", bagColor);
		}
		else {
			// Woman armature has 'shoulder' and 'forearm' rather then 'sleeve' object -
			// we decompose and rebuild.
			bone = armature.findBone("Shoulder" + side);
			// This layout has no "Hand" bone, so shoulder and forearm are looked up as bones of
			// their own.
			if (bone != null) {
				shoulder = (DisplayObjectContainer) bone.getDisplay();
				bone = armature.findBone("Forearm" + side);
				forearm = (DisplayObjectContainer) bone.getDisplay();
			}
		}
		
		// Reached with a null bone only when neither the "Hand" bone nor the "Shoulder" bone
		// exists for this side.
		if (bone == null)
			return;

		if (shoulder != null) {
			childWithLight(sleeves, shoulder, "sleeve", color);
			// Skin is turned off only when gloves and sleeves are both worn; with either one
			// missing, some arm is bare.
			childWithLight(!gloves || !sleeves, shoulder, "skin", skinTone);

			childWithLight(sleeves, forearm, "sleeve", color);
			childWithLight(!gloves || !sleeves, forearm, "skin", skinTone);

			childWithLight(gloves, forearm, "glove", glovesColor);
		}
		else {
			childWithLight(sleeves, sleeve, "sleeve", color);
			childWithLight(!gloves || !sleeves, sleeve, "skin", skinTone);
			childWithLight(gloves, sleeve, "glove", glovesColor);
		}
	}
	
	private void updateLegs(Armature armature) {
		updateThigh(armature, "Left");
		updateThigh(armature, "Right");
		
		updateLeg(armature, "Left");
		updateLeg(armature, "Right");
	}
	
	private void updateThigh(Armature armature, String side) {
		Bone bone = armature.findBone("Thigh" + side);
		DisplayObject thigh = (DisplayObject) bone.getDisplay();
		thigh.setColorLight(skinTone);
	}
	
	private void updateLeg(Armature armature, String side) {
		Bone bone = armature.findBone("Leg" + side);
		DisplayObjectContainer pant = (DisplayObjectContainer) bone.getDisplay();
		DisplayObject leg = pant.getChildByName("skin");
		leg.setColorLight(skinTone);
		// shoeIndex has no "none" value, so each leg shows exactly one of boot or shoe.
		childWithColor(shoeIndex == BOOT, pant, "boot", shoeColor);
		childWithColor(shoeIndex == SHOE, pant, "shoe", shoeColor);
	}
	
	@Override
	protected String getPrimaryHandName(Armature armature) {
		// These two behaviors use bones of their own, so no side lookup is needed.
		if (primaryHandBehavior == HAND_DOWN) {
			return "HandDown";
		}
		else if (primaryHandBehavior == HAND_BABY_CARRIAGE) {
			return "HandBabyCarriage";
		}
		String side = getPrimaryHandSide(armature);
		return "Hand" + side;
	}
	
	@Override
	public void randomise() {
		super.randomise();

		MomentWeather weather = myMan.getWeather();
		WeatherSky sky = weather.sky;
		float temperature = weather.feelsLikeTemperature.safeValue;

		randomiseHat();
		
		hairColor = RandomUtil.pickRandomInt(ManColor.HAIR);
		// A skin tone of 0x555555 always gets black hair, overriding the random pick.
		if (skinTone == 0x555555)
			hairColor = 0x000000;
		// SHORT is index 0, so the later pHair[SHORT] line sets this slot back to 0.5 and all five
		// styles end up equally likely.
		pHair[0] = 0;
		pHair[LONG] = 0.5f;
		pHair[SHORT] = 0.5f;
		pHair[HAIR1] = 0.5f;
		pHair[HAIR2] = 0.5f;
		pHair[HAIR3] = 0.5f;
		hairIndex = RandomUtil.pickWeightedIndex(pHair);
		
		// Each later check overrides p only on a match: clear gives 0.3, fair 0.2, partlyCloudy
		// 0.1 and any other value 0.05.
		float p = CoreUtil.equalsNullSafe(sky.clouds.getValue(), "clear") ? 0.3f : 0.05f;
		p = CoreUtil.equalsNullSafe(sky.clouds.getValue(), "fair") ? 0.2f : p;
		p = CoreUtil.equalsNullSafe(sky.clouds.getValue(), "partlyCloudy") ? 0.1f : p;
		sunglasses = Math.random() < p;

		// The mapped part runs from 1 at 0 degrees down to 0 at 20; from 20 up, 0.3 is added, so
		// at 20 degrees p is 0.3.
		p = MathUtil.mapRange(temperature, 0, 20, 1, 0) + (temperature < 20 ? 0 : 0.3f);
		coat = Math.random() < p;
		coatColor = RandomUtil.pickRandomInt(WomanColor.DRESS);
		
		jacket = Math.random() < 0.5;
		jacketColor = RandomUtil.pickRandomInt(WomanColor.DRESS);
		// A strap appears only over a coat without a jacket, half the time, and its colour is the
		// coat's colour with lightness scaled by 0.85.
		strap = coat && !jacket && Math.random() < 0.5;
		if (strap) {
			ColorUtil.toHsl(coatColor, myTempHsl);
			myTempHsl.setLightness(myTempHsl.getLightness() * 0.85f);
			strapColor = ColorUtil.toRgb(myTempHsl);
		}
		
		if (!coat && !jacket) {
			blouse = true;
			blouseColor = RandomUtil.pickRandomInt(WomanColor.DRESS);
		}
		
		// Index 0 means no skirt, and that is the result whenever there is a coat; otherwise the
		// odds are 0.8 skirt to 0.2 mini skirt.
		skirt = 0;
		if (!coat) {
			pSkirt[0] = 0;
			pSkirt[SKIRT] = 0.8f;
			pSkirt[MINI_SKIRT] = 0.2f;
			skirt = RandomUtil.pickWeightedIndex(pSkirt);
			skirtColor = RandomUtil.pickRandomInt(WomanColor.SKIRT);
		}

		p = MathUtil.mapRange(temperature, 15, 25, 1, 0.2f);
		// Sleeves need a coat or a jacket, and they become less likely as it gets warmer.
		sleeves = (coat || jacket) && Math.random() < p;

		pNeckGarments[COLLAR] = MathUtil.mapRange(temperature, 0, 10, 1, 0);
		// A collar is possible only with sleeves, so its weight is zeroed without them.
		if (!sleeves)
			pNeckGarments[COLLAR] = 0;
		// The scarf weight and the slot-0 "none" weight mirror each other across -10 to 10
		// degrees, so a scarf grows likelier as it gets colder.
		pNeckGarments[SCARF] = MathUtil.mapRange(temperature, -10, 10, 1, 0);
		pNeckGarments[0] = MathUtil.mapRange(temperature, -10, 10, 0, 1);
		int neckGarmentIndex = RandomUtil.pickWeightedIndex(pNeckGarments);
		collar = neckGarmentIndex == COLLAR;
		scarf = neckGarmentIndex == SCARF;
		p = MathUtil.mapRange(temperature, -5, 15, 1, 0.2f);
		gloves = Math.random() < p;
		if (gloves) {
			double k = (float) Math.random();
			// The thresholds split the colour choice 20% dark grey, 30% hat, 20% coat and 30%
			// jacket.
			if (k < 0.2) {
				glovesColor = 0x222222;
			}
			else if (k < 0.5) {
				glovesColor = hatColor;
			}
			else if (k < 0.7) {
				glovesColor = coatColor;
			}
			else  {
				glovesColor = jacketColor;
			}
		}

		pBag[0] = 0.8f;
		pBag[HAND_BAG] = 0.1f;
		pBag[BIG_BAG] = 0.1f;
		bag = RandomUtil.pickWeightedIndex(pBag);
		// A value of -1 means no behavior has been chosen yet; a big bag always forces the hand
		// down, and any other bag does so 20% of the time.
		if (primaryHandBehavior == -1) {
			primaryHandBehavior = HAND_MOTION;
			if (bag == BIG_BAG || (bag != 0 && Math.random() < 0.2))
				primaryHandBehavior = HAND_DOWN;
		}
		
		// pShoe has no "none" slot, so the result is always boot or shoe; the 0.01 floor keeps
		// shoes possible even in the cold.
		pShoe[SHOE] = MathUtil.mapRange(temperature, 5, 15, 0.01f, 1);
		pShoe[BOOT] = MathUtil.mapRange(temperature, 5, 20, 1, 0.1f);
		shoeIndex = RandomUtil.pickWeightedIndex(pShoe);
		
		if (shoeIndex == BOOT) {
			shoeColor = RandomUtil.pickRandomInt(WomanColor.BOOT);
		}
		else {
			// Shoes reuse glovesColor, so the glove step above has to run first.
			double k = (float) Math.random();
			if (k < 0.1) {
				shoeColor = 0x000000;
			}
			else if (k < 0.4) {
				shoeColor = hatColor;
			}
			else if (k < 0.7) {
				shoeColor = glovesColor;
			}
			else  {
				shoeColor = coatColor;
			}
			// Shoe colours are capped at lightness 0.4 and saturation 0.5, which keeps them dark
			// and muted; myTempHsl is reused as the conversion buffer.
			Hsl hsl = ColorUtil.toHsl(shoeColor, myTempHsl);
			hsl.setLightness(Math.min(hsl.getLightness(), 0.4f));
			hsl.setSaturation(Math.min(hsl.getSaturation(), 0.5f));
			shoeColor = ColorUtil.toRgb(hsl);
		}
		
		// The bag colour depends on shoeColor, so this step has to follow the shoe choice.
		if (bag != 0)
			bagColor = Math.random() < 0.5 ? hatColor : shoeColor;

		umbrellaBackground = RandomUtil.pickRandomInt(WomanColor.UMBRELLA);
		Hsl hsl = ColorUtil.toHsl(umbrellaBackground, myTempHsl);
		// The umbrella foreground comes from its background, raised to a lightness of at least 0.9
		// and capped at saturation 0.25.
		hsl.setLightness(Math.max(hsl.getLightness(), 0.9f));
		hsl.setSaturation(Math.min(hsl.getSaturation(), 0.25f));
		umbrellaForeground = ColorUtil.toRgb(hsl);
		umbrellaStyle = "plain";
	}
	
	private void randomiseHat() {
		MomentWeather weather = myMan.getWeather();
		WeatherSky sky = weather.sky;
		float temperature = weather.feelsLikeTemperature.safeValue;

		float p;
		// p is the chance of going bare-headed, and it rises with temperature: about 0 to 0.2
		// below 15 degrees and 0.2 to 0.8 above.
		if (temperature < 15) {
			p = MathUtil.mapRange(temperature, -2, 10, 0, 0.2f);
		}
		else {
			p = MathUtil.mapRange(temperature, 15, 25, 0.2f, 0.8f);
		}
		
		if (Math.random() < p) {
			hatIndex = 0;
		}
		else {
			// Math.random() times 3 plus 1 falls in [1, 4), and the cast gives 1, 2 or 3, so each
			// hat type is equally likely.
			hatIndex = (int) ((Math.random() * (HAT_COUNT - 1)) + 1);
		}
		
		// A hatColor of -1 is left as it is; any other value is replaced with a dress colour.
		if (hatColor != -1) {
			hatColor = RandomUtil.pickRandomInt(WomanColor.DRESS);
		}
	}

}
