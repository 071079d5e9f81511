// Stand-in for the dragonBones skeletal-animation runtime (not served): the parsed data of one
// skeleton file, its armatures by name.
package dragonBones.objects;

import java.util.HashMap;

public class DragonBonesData {
	public float scale = 1;
	public final HashMap<String, ArmatureData> armatures = new HashMap<String, ArmatureData>();

	public void dispose() {
		armatures.clear();
	}

	public static class ArmatureData {
		public String name;
		public BoneData[] bones;
		public HashMap<String, AnimationData> animations = new HashMap<String, AnimationData>();
	}

	public static class BoneData {
		public String name;
		public String parent;
		public String display;
		public float x, y, rotation, scaleX = 1, scaleY = 1;
	}

	public static class AnimationData {
		public String name;
		public float duration;
		public int playTimes;
		/**
		 * Keyframes by bone name, each frame six values: time, x, y, rotation, scaleX, scaleY.
		 */
		public HashMap<String, float[]> timelines = new HashMap<String, float[]>();
	}
}
