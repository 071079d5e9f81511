// Stand-in for the dragonBones skeletal-animation runtime (not served): reads a skeleton file's
// FbArmature table into DragonBonesData.
package dragonBones.objects.fb;

import dragonBones.objects.DragonBonesData;
import dragonBones.objects.DragonBonesData.AnimationData;
import dragonBones.objects.DragonBonesData.ArmatureData;
import dragonBones.objects.DragonBonesData.BoneData;

public class DragonBonesDataParser {
	private static DragonBonesDataParser ourInstance;

	public static DragonBonesDataParser geti() {
		if (ourInstance == null) ourInstance = new DragonBonesDataParser();
		return ourInstance;
	}

	public DragonBonesData parseSkeletonData(FbArmature root) {
		DragonBonesData data = new DragonBonesData();
		for (int i = 0; i < root.armaturesLength(); i++) {
			FbArmature fa = root.armatures(i);
			ArmatureData armature = new ArmatureData();
			armature.name = fa.name();
			armature.bones = new BoneData[fa.bonesLength()];
			for (int j = 0; j < armature.bones.length; j++) {
				FbArmature fb = fa.bones(j);
				BoneData bone = new BoneData();
				bone.name = fb.name();
				bone.parent = fb.parent();
				bone.display = fb.display();
				float[] v = values(fb);
				if (v.length >= 5) {
					bone.x = v[0];
					bone.y = v[1];
					bone.rotation = v[2];
					bone.scaleX = v[3];
					bone.scaleY = v[4];
				}
				armature.bones[j] = bone;
			}
			for (int j = 0; j < fa.animationsLength(); j++) {
				FbArmature fan = fa.animations(j);
				AnimationData animation = new AnimationData();
				animation.name = fan.name();
				float[] v = values(fan);
				animation.duration = v.length > 0 ? v[0] : 0;
				animation.playTimes = v.length > 1 ? (int)v[1] : 0;
				for (int k = 0; k < fan.timelinesLength(); k++) {
					FbArmature ft = fan.timelines(k);
					animation.timelines.put(ft.name(), values(ft));
				}
				armature.animations.put(animation.name, animation);
			}
			data.armatures.put(armature.name, armature);
		}
		return data;
	}

	private static float[] values(FbArmature node) {
		float[] v = new float[node.valuesLength()];
		for (int i = 0; i < v.length; i++) v[i] = node.values(i);
		return v;
	}
}
