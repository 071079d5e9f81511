/*
 * Holds a man's appearance settings and applies them to a skeletal armature body. Armatures come
 * from the factory, and every name except Front, Back and SitFront is mirrored. After each
 * armature swap the man is notified, and then the hand and umbrella bones are shown or hidden to
 * match whether he holds an umbrella. The helmet and umbrella helpers recolour, hide or remove
 * named child displays.
 */
package yo.lib.yogl.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.Logger;
import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.town.creature.ArmatureBody;

public class ManBody extends ArmatureBody {

	public static final String[] ARMATURE_NAMES = new String[] { "Profile", "Front", "Back" };
	public static final String[] ADULT_ARMATURE_NAMES = new String[] { "Profile", "Front", "Back", "SitFront" };
	public static final String BIKE_ARMATURE = "Bike";
	public static final String SIT_ARMATURE = "Sit";

	protected static int HAND_BEHAVIOR_COUNT = 0;
	/**
	 * Static initialisers run in order, so HAND_MOTION is 0, HAND_DOWN is 1, and the counter is
	 * left at 2.
	 */
	public static final int HAND_MOTION = HAND_BEHAVIOR_COUNT++;
	public static final int HAND_DOWN = HAND_BEHAVIOR_COUNT++;
	
	public float[] colorTransform = ColorTransforms.create();
	public boolean backpack = false;
	public boolean helmetVisor = false;
	public boolean helmetGlass = false;

	public int skinTone = -1;
	public int skinColor = 16777215;
	public int hairColor = 16777215;
	
	public int hatIndex = -1;
	public int hatColor = -1;

	public int coatColor = 16777215;
	public int shirtColor = 16777215;
	public int shoeColor = 16777215;

	public int umbrellaBackground = 16777215;
	public int umbrellaForeground = 16777215;
	public String umbrellaStyle = "plain";
	
	public int primaryHandBehavior = -1;
	public boolean invisibleMan = false;

	public int sitFrontPostureCount = 0;
	
	protected String myPrimaryHandSide;
	protected boolean myHasHelmet = false;
	protected Man myMan;
	
	public ManBody (Man man, ArmatureFactory armatureFactory) {
		super(man, armatureFactory);
		myMan = man;
		myArmatureFactory = armatureFactory;
	}
	
	@Override
	public Armature buildArmature(String name) {
		Armature armature = myArmatureFactory.buildArmature(name);
		if (armature == null) {
			Logger.logSevere("armature missing, name=" + name);
		}
		
		// This is cached from the armature's name: Right for Front, and Left for every other
		// armature.
		myPrimaryHandSide = getPrimaryHandSide(armature);

		// profile armatures are mirrored horizontally
		if (!CoreUtil.equalsNullSafe(name, "Front") &&
			!CoreUtil.equalsNullSafe(name, "Back") &&
			!CoreUtil.equalsNullSafe(name, "SitFront"))
		{
			DisplayObjectContainer o = armature.getDisplay();
			// Negating scaleX flips the display, so a scale of 1 becomes -1. Profile, Bike, Sit
			// and any other name go through this branch.
			o.setScaleX(o.getScaleX()*-1);
		}
		return armature;
	}

	@Override
	protected void doAfterArmatureChange () {
		// The man is notified before the null check, so he is notified even when the check then
		// throws.
		myMan.onArmatureChange();
		
		if (myArmature == null) throw new RuntimeException("Armature is null");
		
		reflectUmbrellaState();
	}

	public void selectHelmet () {
		// The helmet shares hatIndex with hats: selecting it pins the index to 0 and sets the flag
		// that updateHelmet checks.
		hatIndex = 0;
		myHasHelmet = true;
	}
	
	public boolean hasHelmet() {
		return myHasHelmet;
	}
	
	protected void updateHelmet (DisplayObjectContainer view) {
		DisplayObjectContainer helmet = (DisplayObjectContainer)view.getChildByName("helmet");
		if (helmet == null) return;
	
		// Without the flag, the helmet child is removed from the view rather than hidden, so a
		// later call on the same view finds nothing and returns early.
		if (!myHasHelmet) {
			view.removeChild(helmet);
			return;
		}
		DisplayObject colorContainer = helmet.getChildByName("color");
		colorContainer.setColorLight(hatColor);
	
		DisplayObject visorContainer = helmet.getChildByName("visor");
		visorContainer.setVisible(helmetVisor);
		
		DisplayObject glassContainer = helmet.getChildByName("glass");
		glassContainer.setVisible(helmetGlass);
	}

	public void reflectUmbrellaState () {
		if (myArmature == null) return;

		// The umbrella shows only when the umbrella hand is selected and the man can hold one.
		// While it shows, the ordinary hand bone on that side is hidden and the HandUmbrella bone
		// takes its place.
		boolean isHere = myMan.isUmbrellaHandSelected() && myMan.canHoldUmbrella;
		
		String handName = getUmbrellaSideHandName(myArmature);
		Bone handBone = myArmature.findBone(handName);
		if (handBone != null) handBone.setVisible(!isHere);
	
		Bone handUmbrellaBone = myArmature.findBone("HandUmbrella");
		if (handUmbrellaBone == null) return;

		handUmbrellaBone.setVisible(isHere);
	
		Bone umbrellaBone = myArmature.findBone("Umbrella");
		// The umbrella display comes from a separate Umbrella bone if the armature has one;
		// otherwise it is the umbrella child nested inside the HandUmbrella display.
		DisplayObjectContainer umbrella = null;
		if (umbrellaBone != null) {
			umbrellaBone.setVisible(isHere);
			umbrella = (DisplayObjectContainer)umbrellaBone.getDisplay();
		} else {
			DisplayObjectContainer handUmbrella = (DisplayObjectContainer)handUmbrellaBone.getDisplay();
			umbrella = (DisplayObjectContainer)handUmbrella.getChildByName("umbrella");
		}
		DisplayObjectContainer umbrellaView = (DisplayObjectContainer)umbrella.getChildByName("umbrella");
		// If a nested child also named umbrella exists, it is the view searched for the body;
		// otherwise the umbrella container itself is searched.
		doUpdateUmbrellaContent(umbrella, umbrellaView != null ? umbrellaView : umbrella);
	}
	
	protected void doUpdateUmbrellaContent(DisplayObjectContainer umbrella, DisplayObjectContainer view) {
		DisplayObjectContainer body = (DisplayObjectContainer)view.getChildByName("body");
		if (body == null) return;
		
		updateUmbrellaBody(body);
	}
	
	protected void updateUmbrellaBody (DisplayObjectContainer body) {
		boolean isPlainStyle = CoreUtil.equalsNullSafe(umbrellaStyle, "plain");

		DisplayObject plainView = body.getChildByName("plain");
		if (plainView!= null) plainView.setVisible(isPlainStyle);
		
		// The plain view is shown only for the plain style, where it is tinted with
		// umbrellaBackground; any other style just hides it.
		if (isPlainStyle && plainView != null) {
			float[] m = plainView.requestColorTransform();
			ColorTransforms.tint(m, umbrellaBackground);
			plainView.applyColorTransform();
		}
	}
	
	public void randomise() {
		invisibleMan = Math.random() < 0.005;
		randomiseSkin();
	}
	
	protected void randomiseSkin () {
		// A skinTone of -1 is kept as it is; only a man who already has a tone gets a new random
		// one from ManColor.SKIN_TONES.
		if (skinTone == -1) return;
		skinTone = RandomUtil.pickRandomInt(ManColor.SKIN_TONES);
	}

	protected String getPrimaryHandSide (Armature armature) {
		if (CoreUtil.equalsNullSafe(armature.name, "Front")) return "Right";
		return "Left";
	}
	
	protected String getPrimaryHandName (Armature armature) {
		return "Hand" + getPrimaryHandSide(armature);
	}
	
	protected String getUmbrellaSideHandName (Armature armature) {
		// Profile uses its primary hand, HandLeft. Other armatures use the hand opposite the
		// current armature's primary side: Front (Right) gives HandLeft, and Back (Left) gives
		// HandRight.
		if (CoreUtil.equalsNullSafe(armature.name, "Profile")) {
			return getPrimaryHandName(armature);
		}
		String side = getPrimaryHandSide(myArmature);
		if (CoreUtil.equalsNullSafe(side, "Left")) return "HandRight";
		return "HandLeft";
	}
}
