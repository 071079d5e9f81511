/*
 * Builds each cat armature mirrored on x and tinted bone by bone with one fur color, picked at
 * random from five unless already set.
 */
package yo.lib.yogl.town.cat;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.town.creature.ArmatureBody;

/**
 * The cat's armature body; every bone of its armatures is tinted with the cat's fur color.
 */
public class CatBody extends ArmatureBody {
	private static final int[] COLORS = new int[] { 0x303030, 0xeeeeee, 0xd9893b, 0x8a8a8a, 0x6b4a2e };

	/**
	 * -1 means unset; set it or call randomise before armatures are built, as the tint is applied
	 * only while building.
	 */
	public int color = -1;

	public CatBody(Cat cat, ArmatureFactory factory) {
		super(cat, factory);
	}

	@Override
	public Armature buildArmature(String armatureName) {
		Armature armature = myArmatureFactory.buildArmature(armatureName);
		DisplayObjectContainer mc = armature.getDisplay();
		// mirrored horizontally, like the dog
		mc.setScaleX(mc.getScaleX() * -1);
		for (Bone bone : armature.getBones()) {
			((DisplayObject)bone.getDisplay()).setColorLight(color);
		}
		return armature;
	}

	/**
	 * A color set earlier is kept.
	 */
	public void randomise() {
		if (color == -1) color = RandomUtil.pickRandomInt(COLORS);
	}
}
