/*
 * Dog body that mirrors every armature it builds and, for "Profile", tints the body bone and
 * twelve leg bones with the current colour. The colour styles sit in a static table that the first
 * DogBody fills and all later ones share. The tint is read when buildArmature runs, so the colour
 * must be set by then to show.
 */
package yo.lib.yogl.town.dog;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import rs.lib.util.RandomUtil;

import yo.lib.yogl.town.creature.ArmatureBody;

public class DogBody extends ArmatureBody {
	public static final String SIT = "Sit";
	private static DogStyle[] ourStyles;
	
	public static final String ARMATURE_NAMES[] = { "Profile" };
	private static int STYLE_COUNT = 0;
	/**
	 * Each constant takes the counter before it increments, giving WHITE 0, BLACK 1 and
	 * STYLE_COUNT 2; the order of these initializers sets the table size.
	 */
	private static final int WHITE = STYLE_COUNT++;
	private static final int BLACK = STYLE_COUNT++;

	public int color = -1;
	
	public DogBody (Dog dog, ArmatureFactory factory) {
		super(dog, factory);
		
		if (ourStyles == null) {
			ourStyles = new DogStyle[STYLE_COUNT];
			ourStyles[WHITE] = new DogStyle(0xeeeeee);
			ourStyles[BLACK] = new DogStyle(0x303030);
		}
	}

	@Override
	public Armature buildArmature (String armatureName) {
		Armature res = myArmatureFactory.buildArmature(armatureName);
		DisplayObjectContainer mc = res.getDisplay();
		// Negating scaleX mirrors the whole armature display horizontally.
		mc.setScaleX(mc.getScaleX() * -1);
		if (armatureName == "Profile") {
			updateProfile(res);
		}
		
		return res;
	}
	
	private void updateProfile (Armature armature) {
		updateProfileJoint(armature, "BodyAll");
		updateProfileJoint(armature, "L11");
		updateProfileJoint(armature, "L12");
		updateProfileJoint(armature, "L13");
		updateProfileJoint(armature, "L21");
		updateProfileJoint(armature, "L22");
		updateProfileJoint(armature, "L23");
		updateProfileJoint(armature, "L31");
		updateProfileJoint(armature, "L32");
		updateProfileJoint(armature, "L33");
		updateProfileJoint(armature, "L41");
		updateProfileJoint(armature, "L42");
		updateProfileJoint(armature, "L43");
	}
	
	private void updateProfileJoint (Armature armature, String name) {
		DisplayObject c = (DisplayObject) armature.findBone(name).getDisplay();
		c.setColorLight(color);
	}
	
	private void updateStaticPose (Armature armature) {
		DisplayObject c = (DisplayObject) armature.findBone("body").getDisplay();
		
	}
	
	public void randomise () {
		DogStyle style = (DogStyle) RandomUtil.pickRandom(ourStyles);
		// A colour already set stays; only the first call with color at -1 assigns the picked
		// style.
		if (color == -1)
			color = style.color;
	}
}
