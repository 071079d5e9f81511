// Stand-in for the dragonBones skeletal-animation runtime (not served): the event an armature
// dispatches when its animation ends a loop ("loopComplete") or all its plays ("complete").
package dragonBones.events;

import rs.lib.event.Event;

public class AnimationEvent extends Event {
	public static final String COMPLETE = "complete";
	public static final String LOOP_COMPLETE = "loopComplete";

	private final String myAnimationName;

	public AnimationEvent(String type, String animationName) {
		super(type);
		myAnimationName = animationName;
	}

	public String getAnimationName() {
		return myAnimationName;
	}
}
