/*
 * The alpha tween is created on the first play and reused after that. Each play cancels a running
 * fade and retargets it to 1 or 0 from the current alpha. The end listener reads the mode at the
 * moment the fade ends, so a mode changed mid-fade decides whether the object is removed.
 */
package rs.lib.view.box;

import rs.lib.animation.Tween;
import rs.lib.animation.TweenEvent;
import rs.lib.animation.TweenAdapter;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Signal;

/**
 * Shows or hides one display object with a fade: mode 1 brings it in, mode 2 takes it out and
 * removes it from its container at the end. onFinish fires when a fade ends.
 */
public class ActorTween {
	public static final int MODE_IN = 1;
	public static final int MODE_OUT = 2;
	public final Signal onFinish = new Signal();
	private final DisplayObject myTarget;
	private DisplayObjectContainer myContainer;
	private int myMode = MODE_IN;
	private Tween myTween;
	private long myDuration = 300;

	public ActorTween(DisplayObject target) {
		myTarget = target;
	}

	/**
	 * The container the object is shown in.
	 */
	public void attach(DisplayObjectContainer container) {
		myContainer = container;
	}

	public void setMode(int mode) {
		myMode = mode;
	}

	public boolean isAnimating() {
		return myTween != null && myTween.isRunning();
	}

	public void play() {
		// The duration is read only here, when the tween is created.
		if (myTween == null) {
			myTween = Tween.create(myTarget, "alpha");
			myTween.setDuration(myDuration);
			myTween.addListener(new TweenAdapter() {
				@Override
				public void onTweenEnd(TweenEvent event) {
					// Removal uses the object's actual parent, which may differ from the attached
					// container.
					if (myMode == MODE_OUT && myTarget.parent != null) myTarget.parent.removeChild(myTarget);
					onFinish.dispatch(null);
				}
			});
		}
		if (myTween.isRunning()) myTween.cancel();
		if (myMode == MODE_IN) {
			// A fade-in starts from 0 only when the object is being newly added; an object already
			// in the container fades up from its current alpha.
			if (myContainer != null && myTarget.parent != myContainer) {
				myTarget.setAlpha(0);
				myContainer.addChild(myTarget);
			}
			myTween.setTargets(1);
		} else {
			myTween.setTargets(0);
		}
		myTween.start();
	}
}
