// Stand-in for the dragonBones skeletal-animation runtime (not served): builds armatures of one
// skeleton from its data, with bone displays taken from the shared sprite tree.
package dragonBones;

import rs.lib.texture.SpriteTree;

import dragonBones.objects.DragonBonesData;
import dragonBones.objects.DragonBonesData.ArmatureData;

public class ArmatureFactory {
	public String skeletonName;
	public SpriteTree spriteTree;

	private DragonBonesData myData;

	public void setSkeletonData(DragonBonesData data) {
		myData = data;
	}

	/**
	 * Null when the skeleton has no armature of that name.
	 */
	public Armature buildArmature(String name) {
		if (myData == null) return null;
		ArmatureData data = myData.armatures.get(name);
		if (data == null) return null;
		Armature armature = new Armature(data, this);
		armature.getDisplay().setScaleX(myData.scale);
		armature.getDisplay().setScaleY(myData.scale);
		return armature;
	}

	public void dispose(boolean disposeData) {
		if (disposeData && myData != null) myData.dispose();
		myData = null;
	}
}
