/*
 * Builds and randomises the look of a girl character drawn on a skeletal armature. randomise draws
 * hair, hat, clothing, shoe and colour choices, weighting many of them by the felt air
 * temperature, and stores them in fields. buildArmature builds the armature through the
 * superclass, then walks the Head, Body, Hand and Leg bones, tinting, showing or removing named
 * child display objects to match those fields. Because the build step only reads those fields, a
 * new random look appears only in armatures built after randomise has run.
 */
package yo.lib.yogl.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.color.ColorUtil;
import rs.lib.color.Hsl;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;

public class GirlBody extends ManBody {

	/**
	 * Stocking tints, drawn only when the girl wears no pants and the stockings roll succeeds.
	 */
	private static final int[] STOCKING_COLORS = new int[]{0x525252, 0xb0b0b0, 0xeedecb};

	static final int[] BOOT_COLORS = {0x19788E, 0x0A4185, 0x964B8D, 0x4F7C4C, 0x9A2423, 0xD5BC91, 0x57390E};
	static final int[] BACKPACK_COLORS = {0x964B8D, 0x4F7C4C, 0x9A2423, 0xD5BC91, 0x7AA4BE, 0x2C5E7C, 0xFFEB67, 0x601520, 0xD38A56};

	/**
	 * Each constant below takes the counter's current value and then increments it, so SHORT is 0
	 * through PONY_TAIL at 4, and HAIR_COUNT ends at 5, the range randomise draws from.
	 */
	private static int HAIR_COUNT = 0;
	private static final int SHORT = HAIR_COUNT++;
	private static final int LONG = HAIR_COUNT++;
	private static final int CARE = HAIR_COUNT++;
	private static final int PIG_TAILS = HAIR_COUNT++;
	private static final int PONY_TAIL = HAIR_COUNT++;

	// index 0 means no hat
	private static int HAT_COUNT = 1;
	/**
	 * Numbering starts at 1 because slot 0 means no hat, so POMPOM is 1 through FUR_HAT at 4, and
	 * HAT_COUNT ends at 5, which sizes pHat.
	 */
	private static final int POMPOM = HAT_COUNT++;
	private static final int CUP = HAT_COUNT++;
	private static final int BEANIE = HAT_COUNT++;
	private static final int FUR_HAT = HAT_COUNT++;

	private static int SHOE_COUNT = 0;
	/**
	 * BOOT is 0 and SHOE is 1, leaving SHOE_COUNT at 2 for the pShoe weights.
	 */
	private static final int BOOT = SHOE_COUNT++;
	private static final int SHOE = SHOE_COUNT++;

	public int hairIndex = SHORT;
	public boolean hairBangs = false;
	public boolean hairBangsRight = false;
	/**
	 * Weights per hat index, slot 0 included, refilled by randomiseHat before each weighted pick.
	 */
	private float[] pHat = new float[HAT_COUNT];

	public int pompomColor = 0xffffff;
	public int hatEdgeColor = 0xffffff;


	public boolean collar = false;

	public boolean jacket = false;
	public int jacketColor = 0xffffff;

	public boolean coat = false;

	public boolean shirt = false;

	public boolean zipper = false;
	public int zipperColor = 0xffffff;

	public boolean pants = false;
	public int pantsColor = 0xffffff;

	public boolean pelvis = false;

	public boolean sleeves = false;
	public boolean gloves = false;
	public int glovesColor = 0xffffff;

	private int backpackColor = 0x0;

	public int legColor = 0xffffff;
	public boolean socks = false;
	public int socksColor = 0xffffff;

	private float[] pShoe = new float[SHOE_COUNT];
	public int shoeIndex = BOOT;

	/**
	 * Holds the constructor argument with its Girl type; randomise reads its age.
	 */
	private Girl myGirl;


	public GirlBody(Girl girl, ArmatureFactory armatureFactory) {
		super(girl, armatureFactory);
		myGirl = girl;
	}

	@Override
	public Armature buildArmature(String definitionName) {
		// The superclass builds the armature first, and the update steps then edit its bone
		// displays in place.
		Armature armature = super.buildArmature(definitionName);
		updateHead(armature);
		updateBody(armature);
		updateHands(armature);
		updateLegs(armature);
		return armature;
	}

	private void updateHead(Armature armature) {
		Bone bone = armature.findBone("Head");
		// The head is scaled by the ratio of the age's head scale to its body scale, so with 0.9
		// and 0.6 the head bone gets 1.5.
		bone.getOrigin().scaleX = bone.getOrigin().scaleY = AnthropoUtil.getInfantHeadScaleForAge(myMan.age) / AnthropoUtil.getInfantScaleForAge(myMan.age);

		DisplayObjectContainer mc = (DisplayObjectContainer) bone.getDisplay();

		updateFace(mc);
		updateHair(armature, mc);
		updateHat(mc);
	}

	private void updateFace(DisplayObjectContainer mc) {
		// The face is tinted through a "skin" child when one exists, otherwise through a "face"
		// child.
		DisplayObject face = mc.getChildByName("skin");
		if (face!=null) {
			face.setColorLight(skinTone);
		} else {
			face = mc.getChildByName("face");
			face.setColorLight(skinTone);
		}
	}

	protected void updateHair(Armature armature, DisplayObjectContainer mc) {
		// Hat index 0 means no hat, and every hair style except bangs is drawn only when no hat is
		// worn.
		boolean noHat = hatIndex == 0;
		boolean hairIs3 = noHat && hairIndex == CARE;
		boolean hairIs4 = noHat && hairIndex == LONG;

		// The short hair base is shown under pony tails and pig tails as well as for the short
		// style.
		boolean hairShortVisible = noHat && (hairIndex == PONY_TAIL || hairIndex == PIG_TAILS || hairIndex == SHORT);

		childWithColor(hairShortVisible, mc, "hairShort", hairColor);
		childWithColor(hairIs3, mc, "hair3", hairColor);
		childWithColor(hairIs4, mc, "hair4", hairColor);

		DisplayObject ponyTail = null;
		// The pony tail may be its own bone or a child of the head clip; when hidden, it is
		// removed from whichever parent holds it.
		Bone bone = armature.findBone("HeadPonytail");
		if (bone != null) {
			ponyTail = (DisplayObject) bone.getDisplay();
		} else {
			ponyTail = mc.getChildByName("ponyTail");
		}
		if (ponyTail != null) {
			DisplayObjectContainer ponyTailMC = (DisplayObjectContainer) ponyTail;
			boolean ponyTailVisible = noHat && hairIndex == PONY_TAIL;
			if (ponyTailVisible) {
				// The hair elastics take the hat colour.
				ponyTailMC.getChildByName("elastic").setColor(hatColor);
				DisplayObject hairMC = ponyTailMC.getChildByName("hair");
				hairMC.setColor(hairColor);
			} else {
				ponyTail.parent.removeChild(ponyTail);
			}
		}

		DisplayObject pigtails = mc.getChildByName("pigTails");
		DisplayObjectContainer pigtailsMC = (DisplayObjectContainer) pigtails;
		boolean pigtailsVisible = noHat && hairIndex == PIG_TAILS;
		if (pigtailsVisible) {
			pigtailsMC.getChildByName("elastic").setColor(hatColor);
			pigtailsMC.getChildByName("hair").setColor(hairColor);
		} else {
			mc.removeChild(pigtails);
		}

		DisplayObject hairBangsMC = mc.getChildByName("hairBangs");
		if (hairBangsMC != null) {
			// Bangs depend only on the flag and the style (every style but pig tails), not on
			// whether a hat is worn.
			boolean hairBangsVisible = hairBangs && (hairIndex == PONY_TAIL || hairIndex == SHORT || hairIndex == LONG || hairIndex == CARE);

			hairBangsMC.setVisible(hairBangsVisible);
			// A scale of -1 mirrors the bangs so they sweep to the other side.
			hairBangsMC.setScaleX(hairBangsRight ? -1 : 1);
			if (hairBangsVisible) {
				hairBangsMC.setColor(hairColor);
			} else {
				mc.removeChild(hairBangsMC);
			}
		}

	}

	protected void updateHat(DisplayObjectContainer mc) {
		DisplayObject beanie = mc.getChildByName("beanie");
		DisplayObjectContainer beanieMC = (DisplayObjectContainer) beanie;
		// All four hat kinds share one "beanie" clip: the cup part is always tinted, and each kind
		// adds one part, with the fur hat using a white "collar" child.
		boolean beanieVisible = hatIndex == POMPOM || hatIndex == CUP || hatIndex == BEANIE || hatIndex == FUR_HAT;
		if (beanieVisible) {
			childWithColor(true, beanieMC, "cup", hatColor);
			childWithColor(hatIndex == POMPOM, beanieMC, "pompom", pompomColor);
			childWithColor(hatIndex == BEANIE, beanieMC, "edge", hatEdgeColor);
			childWithColor(hatIndex == FUR_HAT, beanieMC, "collar", 0xffffff);
		} else {
			mc.removeChild(beanie);
		}
	}

	private void updateBody(Armature armature) {
		Bone bone = armature.findBone("Body");
		DisplayObjectContainer mc = (DisplayObjectContainer) bone.getDisplay();

		// Collar, coat and shirt all take the coat colour. The pelvis piece follows the shirt flag
		// and takes the leg colour, so it matches the pants.
		childWithLight(collar, mc, "collar", coatColor);
		childWithLight(jacket, mc, "jacket", jacketColor);
		childWithLight(coat, mc, "coat", coatColor);
		childWithLight(shirt, mc, "shirt", coatColor);
		childWithColor(shirt, mc, "pelvis", legColor);

		childWithColor(zipper, mc, "zipper", zipperColor);

		childWithLight(backpack, mc, "backpack", backpackColor);
	}

	private void updateHands(Armature armature) {
		updateHand(armature, "Left");
		updateHand(armature, "Right");
		// Three hand bones are updated, the umbrella hand included, each getting the same sleeve,
		// skin and glove treatment.
		updateHand(armature, "Umbrella");
	}

	private void updateHand(Armature armature, String suffix) {
		Bone bone = armature.findBone("Hand" + suffix);
		DisplayObjectContainer mc = (DisplayObjectContainer) bone.getDisplay();
		childWithLight(sleeves, mc, "sleeve", coatColor);

		// Bare skin shows unless both gloves and sleeves are on; randomise only sets gloves
		// together with sleeves, so after it runs, skin hides exactly when gloves show.
		childWithLight(!gloves || !sleeves, mc, "skin", skinTone);

		childWithLight(gloves, mc, "glove", glovesColor);
	}

	private void updateLegs(Armature m) {
		updateLeg(m, "Left");
		updateLeg(m, "Right");
	}

	private void updateLeg(Armature armature, String suffix) {
		Bone bone = armature.findBone("Leg" + suffix);
		DisplayObject thigh = null;

		// The thigh may be its own bone or a "thigh" child of the leg clip.
		Bone thighBone = armature.findBone("Thigh" + suffix);
		if (thighBone != null) {
			thigh = (DisplayObject) thighBone.getDisplay();
		} else {
			DisplayObjectContainer mc = (DisplayObjectContainer) bone.getDisplay();
			thigh = mc.getChildByName("thigh");
		}

		thigh.setColorLight(legColor);

		DisplayObjectContainer mc = (DisplayObjectContainer) bone.getDisplay();

		DisplayObject leg = mc.getChildByName("leg");
		leg.setColorLight(legColor);

		// Boots cover the foot. With shoes, the foot is tinted with the socks colour or with bare
		// skin.
		childWithColor(shoeIndex == BOOT, mc, "boot", shoeColor);
		childWithColor(shoeIndex == SHOE, mc, "foot", socks ? socksColor : skinColor);
		childWithColor(shoeIndex == SHOE, mc, "shoe", shoeColor);
	}

	@Override
	public void randomise() {
		randomiseSkin();

		hairBangs = Math.random() < 0.5;
		hairBangsRight = Math.random() < 0.5;

		hairColor = RandomUtil.pickRandomInt(ChildColor.HAIR);
		// A skin tone of 0x555555 forces hairColor to 0.
		if (skinTone == 0x555555) {
			hairColor = 0;
		}
		// Girls older than 7 have a one-in-ten chance of one of two extra hair colours.
		if (myGirl.age > 7 && Math.random() < 0.1) {
			hairColor = RandomUtil.pickRandomInt(new int[]{0xFFB3B3, 0x4FCAFE});
		}

		float airTemperature = myMan.getWeather().feelsLikeTemperature.safeValue;

		randomiseHat();
		// Draws a hair style uniformly from 0 to 4; a hat chosen just above hides all styles but
		// bangs when built.
		hairIndex = (int) (HAIR_COUNT * Math.random());

		pants = Math.random() < MathUtil.mapPiecewise(airTemperature, 0, 15, 15, 30, 0, 0.1f);
		pantsColor = RandomUtil.pickRandomInt(ChildColor.PANTS);

		// Coat and pants exclude each other, while shirt and pelvis follow pants, so a jacket,
		// which needs no coat, only appears with pants.
		coat = !pants;
		coatColor = RandomUtil.pickRandomInt(ChildColor.COAT);

		shirt = pants;

		jacket = Math.random() < 0.5 && !coat;
		jacketColor = RandomUtil.pickRandomInt(ChildColor.COAT);

		if (jacket) {
			// zipper is only redrawn when there is a jacket; otherwise it keeps its previous
			// value.
			zipper = Math.random() < 0.5;
		}

		pelvis = pants;

		this.backpack = Math.random() < 0.1;
		this.backpackColor = RandomUtil.pickRandomInt(BACKPACK_COLORS);

		// Sleeve probability is mapped from the range 15 to 25 degrees onto 1 down to 0.2. A
		// collar is only redrawn when sleeves are on, so otherwise it keeps its previous value.
		sleeves = Math.random() < MathUtil.mapClamped(airTemperature, 15, 25, 1, 0.2f);
		if (sleeves) collar = Math.random() < MathUtil.mapClamped(airTemperature, 0, 10, 1, 0);


		gloves = false;
		if (sleeves) {
			gloves = Math.random() < MathUtil.mapClamped(airTemperature, -5, 15, 1, 0);
			if (gloves) {
				float r = (float) Math.random();
				// Glove colour splits as 20% light grey, 30% hat, 20% coat and 30% jacket. The hat
				// colour here is the one from before this call, since randomiseHatColor runs at
				// the end.
				if (r < 0.2) glovesColor = 0xeeeeee;
				else if (r < 0.5) glovesColor = hatColor;
				else if (r < 0.7) glovesColor = coatColor;
				else glovesColor = jacketColor;
			}
		}

		this.skinColor = ColorUtil.multiply(ManColor.DEFAULT_SKIN_COLOR, skinTone);

		boolean stockings = false;

		if (pants) {
			legColor = pantsColor;
		} else {
			// Without pants, legs get stockings or a bare-skin tint, with stockings likelier in
			// the cold.
			stockings = Math.random() < MathUtil.mapClamped(airTemperature, 5, 20, 0.8f, 0.1f);
			if (stockings) {
				legColor = RandomUtil.pickRandomInt(STOCKING_COLORS);
			} else {
				legColor = ColorUtil.multiply(ManColor.DEFAULT_SKIN_COLOR, skinTone);
			}
		}

		// Shoe weight rises and boot weight falls with warmth, and pickWeightedIndex returns BOOT
		// or SHOE.
		pShoe[SHOE] = MathUtil.mapClamped(airTemperature, 5, 15, 0.01f, 1);
		pShoe[BOOT] = MathUtil.mapClamped(airTemperature, 5, 20, 1, 0.1f);
		shoeIndex = RandomUtil.pickWeightedIndex(pShoe);

		shoeColor = RandomUtil.pickRandomInt(BOOT_COLORS);

		// Socks are only considered for bare legs in shoes; otherwise socks keeps its previous
		// value.
		if (shoeIndex == SHOE && !pants && !stockings) {
			socks = Math.random() < 0.3;
			socksColor = RandomUtil.pickRandomInt(ChildColor.SOCKS);
		}

		// Runs last so that hat edge colours can copy the jacket and coat colours chosen above.
		randomiseHatColor();
		umbrellaBackground = RandomUtil.pickRandomInt(WomanColor.UMBRELLA);
	}

	private void randomiseHatColor() {
		hatColor = RandomUtil.pickRandomInt(ChildColor.COAT);
		float r = (float) Math.random();
		if (r < 0.2) {
			hatEdgeColor = 0xffffff;
		} else if (r < 0.6) {
			Hsl hsl = ColorUtil.toHsl(hatColor, myTempHsl);
			// Edge lightness moves 0.1 toward the middle, so 0.7 becomes 0.6 and 0.3 becomes 0.4;
			// the shared myTempHsl is reused as scratch space.
			float hslSwap = hsl.getLightness() > 0.5f ? -0.1f : 0.1f;
			hsl.setLightness(hsl.getLightness() + hslSwap);
			hatEdgeColor = ColorUtil.toRgb(hsl);
		} else {
			if (r < 0.8) {
				hatEdgeColor = jacketColor;
			} else {
				hatEdgeColor = coatColor;
			}
		}
		// The pompom always matches the edge colour.
		pompomColor = hatEdgeColor;
	}

	private void randomiseHat() {
		float airTemperature = myMan.getWeather().feelsLikeTemperature.safeValue;
		// At 16 degrees or warmer only slot 0 has weight, so no hat is worn. At -5 or colder slot
		// 0 is 0 and all four hats weigh 1, so each is equally likely. The fur hat's weight only
		// rises below 5 degrees.
		pHat[0] = MathUtil.mapClamped(airTemperature, 0, 16, 0, 1);
		pHat[POMPOM] = MathUtil.mapClamped(airTemperature, 5, 16, 1, 0);
		pHat[CUP] = pHat[POMPOM];
		pHat[BEANIE] = pHat[POMPOM];
		pHat[FUR_HAT] = MathUtil.mapClamped(airTemperature, -5, 5, 1, 0);
		hatIndex = RandomUtil.pickWeightedIndex(pHat);
	}

}
