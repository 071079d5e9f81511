// Stand-in for the dragonBones skeletal-animation runtime (not served): plays one animation of an
// armature at a time, advancing with time, posing the bones by their keyframes and dispatching
// "loopComplete" and "complete" through the armature.
package dragonBones.animation;

import dragonBones.Armature;
import dragonBones.events.AnimationEvent;
import dragonBones.objects.DragonBonesData.AnimationData;

public class Animation {
	private final Armature myArmature;
	private AnimationData myData;
	private float myTime;
	private int myPlayTimes;
	private int myLoopCount;
	private float myTimeScale = 1;
	private boolean myIsPlaying;

	public Animation(Armature armature) {
		myArmature = armature;
	}

	public void gotoAndPlay(String name) {
		AnimationData data = myArmature.getAnimationData(name);
		gotoAndPlay(name, data != null ? data.playTimes : 0);
	}

	/**
	 * playTimes 0 loops for ever.
	 */
	public void gotoAndPlay(String name, int playTimes) {
		if (!select(name)) return;
		myPlayTimes = playTimes;
		myIsPlaying = true;
	}

	public void gotoAndStop(String name) {
		if (!select(name)) return;
		myIsPlaying = false;
	}

	public void stop() {
		myIsPlaying = false;
	}

	public boolean isPlaying() {
		return myIsPlaying;
	}

	public void setTimeScale(float value) {
		myTimeScale = value;
	}

	public float getTimeScale() {
		return myTimeScale;
	}

	public String getAnimationName() {
		return myData != null ? myData.name : null;
	}

	public float getTime() {
		return myTime;
	}

	/**
	 * An unknown name leaves the current animation and pose as they are.
	 */
	private boolean select(String name) {
		AnimationData data = myArmature.getAnimationData(name);
		if (data == null) return false;
		myData = data;
		myTime = 0;
		myLoopCount = 0;
		myArmature.pose(myData, 0);
		return true;
	}

	public void advanceTime(float passedTime) {
		if (!myIsPlaying || myData == null) return;
		myTime += passedTime * myTimeScale;
		String name = myData.name;
		if (myData.duration > 0) {
			while (myIsPlaying && myTime >= myData.duration) {
				myLoopCount++;
				if (myPlayTimes != 0 && myLoopCount >= myPlayTimes) {
					myTime = myData.duration;
					myIsPlaying = false;
					myArmature.pose(myData, myTime);
					myArmature.dispatchEvent(new AnimationEvent(AnimationEvent.COMPLETE, name));
					return;
				}
				myTime -= myData.duration;
				myArmature.dispatchEvent(new AnimationEvent(AnimationEvent.LOOP_COMPLETE, name));
			}
		}
		if (myData != null) myArmature.pose(myData, myTime);
	}
}
