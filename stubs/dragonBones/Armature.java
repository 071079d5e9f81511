// Stand-in for the dragonBones skeletal-animation runtime (not served): a skeleton built from
// DragonBonesData, its bones drawn as children of one display container in bone order; a child
// bone's transform is relative to its parent bone.
package dragonBones;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.EventDispatcher;

import dragonBones.animation.Animation;
import dragonBones.objects.DragonBonesData.AnimationData;
import dragonBones.objects.DragonBonesData.ArmatureData;
import dragonBones.objects.DragonBonesData.BoneData;

public class Armature extends EventDispatcher {
	public String name;

	private final ArmatureData myData;
	private final DisplayObjectContainer myDisplay = new DisplayObjectContainer();
	private final ArrayList<Bone> myBones = new ArrayList<Bone>();
	private final HashMap<String, Bone> myBoneMap = new HashMap<String, Bone>();
	private final Animation myAnimation = new Animation(this);
	private final float[] myGlobal;

	Armature(ArmatureData data, ArmatureFactory factory) {
		myData = data;
		name = data.name;
		myGlobal = new float[data.bones.length * 5];
		for (BoneData boneData : data.bones) {
			DisplayObject display = null;
			if (boneData.display != null && factory.spriteTree != null) {
				display = factory.spriteTree.createDisplayObject(boneData.display);
			}
			if (display == null) display = new DisplayObjectContainer();
			Bone bone = new Bone(boneData, display);
			bone.parent = boneData.parent != null ? myBoneMap.get(boneData.parent) : null;
			myBones.add(bone);
			myBoneMap.put(bone.name, bone);
			myDisplay.addChild(display);
		}
		pose(null, 0);
	}

	public DisplayObjectContainer getDisplay() {
		return myDisplay;
	}

	public ArrayList<Bone> getBones() {
		return myBones;
	}

	public Bone findBone(String name) {
		return myBoneMap.get(name);
	}

	public Animation getAnimation() {
		return myAnimation;
	}

	/**
	 * Time in seconds.
	 */
	public void advanceTime(float passedTime) {
		myAnimation.advanceTime(passedTime);
	}

	public void dispose() {
		myDisplay.dispose();
	}

	public AnimationData getAnimationData(String name) {
		return name != null ? myData.animations.get(name) : null;
	}

	/**
	 * Places every bone at its origin plus the animation's keyframe offset at the given time,
	 * interpolated linearly between keyframes.
	 */
	public void pose(AnimationData animation, float time) {
		int n = myBones.size();
		for (int i = 0; i < n; i++) {
			Bone bone = myBones.get(i);
			BoneData o = bone.origin;
			float x = o.x, y = o.y, r = o.rotation, sx = o.scaleX, sy = o.scaleY;
			float[] frames = animation != null ? animation.timelines.get(bone.name) : null;
			if (frames != null && frames.length >= 6) {
				int k = 0;
				while (k + 6 < frames.length && frames[k + 6] <= time) k += 6;
				float t = 0;
				if (k + 6 < frames.length) {
					float span = frames[k + 6] - frames[k];
					t = span > 0 ? Math.max(0, Math.min(1, (time - frames[k]) / span)) : 0;
				}
				int next = t > 0 ? k + 6 : k;
				x += frames[k + 1] + (frames[next + 1] - frames[k + 1]) * t;
				y += frames[k + 2] + (frames[next + 2] - frames[k + 2]) * t;
				r += frames[k + 3] + (frames[next + 3] - frames[k + 3]) * t;
				sx *= frames[k + 4] + (frames[next + 4] - frames[k + 4]) * t;
				sy *= frames[k + 5] + (frames[next + 5] - frames[k + 5]) * t;
			}
			if (bone.parent != null) {
				int p = myBones.indexOf(bone.parent) * 5;
				float cos = (float)Math.cos(myGlobal[p + 2]), sin = (float)Math.sin(myGlobal[p + 2]);
				float lx = x * myGlobal[p + 3], ly = y * myGlobal[p + 4];
				x = myGlobal[p] + lx * cos - ly * sin;
				y = myGlobal[p + 1] + lx * sin + ly * cos;
				r += myGlobal[p + 2];
				sx *= myGlobal[p + 3];
				sy *= myGlobal[p + 4];
			}
			int g = i * 5;
			myGlobal[g] = x;
			myGlobal[g + 1] = y;
			myGlobal[g + 2] = r;
			myGlobal[g + 3] = sx;
			myGlobal[g + 4] = sy;
			DisplayObject display = bone.display;
			display.setX(x);
			display.setY(y);
			display.setRotation(r);
			display.setScaleX(sx);
			display.setScaleY(sy);
		}
	}
}
