/*
 * A DelayTimer ticking every 1000 / fps milliseconds drives step, which moves the shown frame one
 * place towards the last frame of the current direction. The timer is made on the first
 * setPlaying(true) and kept until dispose. The track keeps its own frame index, set only through
 * showFrame, so playback continues from wherever gotoStart, gotoEnd or the last step left it.
 */
package rs.lib.view.box;

import rs.lib.display.FrameAnimation;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;

/**
 * Plays a frame animation at a frame rate between a start and an end frame, forward or reversed.
 * The listener hears each time the clip reaches its end; a looping track then starts over, any
 * other track stops on its last frame.
 */
public class Track {
	public interface Listener {
		void onEvent(Track track);
	}

	public Listener listener;
	private FrameAnimation myAnimation;
	private DelayTimer myTimer;
	private int myFps = 24;
	private int myStartFrame = 0;
	private int myEndFrame = -1;
	private boolean myIsReversed = false;
	private boolean myIsLooping = false;
	private boolean myIsPlaying = false;
	private int myFrame = 0;

	/**
	 * Kept in a field so that dispose can remove the same listener instance.
	 */
	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			step();
		}
	};

	public Track(FrameAnimation animation) {
		myAnimation = animation;
	}

	public void dispose() {
		if (myTimer != null) {
			myTimer.onTick.removeListener(onTick);
			myTimer.stop();
			myTimer = null;
		}
		listener = null;
		myAnimation = null;
	}

	public String getName() {
		return myAnimation != null ? myAnimation.name : null;
	}

	public FrameAnimation getAnimation() {
		return myAnimation;
	}

	public void setFps(int fps) {
		// Zero or negative rates are ignored; the delay is in whole milliseconds, so 24 fps gives
		// 41 ms.
		if (myFps == fps || fps <= 0) return;
		myFps = fps;
		if (myTimer != null) myTimer.setDelay(1000 / myFps);
	}

	public void setStartFrame(int frame) {
		myStartFrame = frame;
	}

	/**
	 * -1 means the last frame of the animation.
	 */
	public void setEndFrame(int frame) {
		myEndFrame = frame;
	}

	public void setForward(boolean forward) {
		myIsReversed = !forward;
	}

	public boolean isReversed() {
		return myIsReversed;
	}

	public void setLooping(boolean value) {
		myIsLooping = value;
	}

	public boolean isPlaying() {
		return myIsPlaying;
	}

	public void setPlaying(boolean value) {
		if (myIsPlaying == value) return;
		myIsPlaying = value;
		if (value) {
			if (myTimer == null) {
				myTimer = new DelayTimer(1000 / myFps);
				myTimer.onTick.addListener(onTick);
			}
			myTimer.start();
		} else if (myTimer != null) {
			myTimer.stop();
		}
	}

	public void gotoStart() {
		showFrame(myStartFrame);
	}

	public void gotoEnd() {
		showFrame(getEndFrame());
	}

	private int getEndFrame() {
		return myEndFrame == -1 ? myAnimation.getFrameCount() - 1 : myEndFrame;
	}

	private void showFrame(int frame) {
		myFrame = frame;
		myAnimation.gotoFrame(frame);
	}

	private void step() {
		// Ticks that arrive after dispose find no animation and do nothing.
		if (myAnimation == null) return;
		// Reversed play swaps the ends, running from the end frame down to the start frame.
		int first = myIsReversed ? getEndFrame() : myStartFrame;
		int last = myIsReversed ? myStartFrame : getEndFrame();
		// Already at the last frame: a looping track wraps to the first frame and notifies, so
		// with frames 0..3 it shows 1, 2, 3, then 0 together with the event.
		if (myFrame == last) {
			if (myIsLooping) showFrame(first);
			else setPlaying(false);
			if (listener != null) listener.onEvent(this);
			return;
		}
		showFrame(myFrame + (myIsReversed ? -1 : 1));
		// A track that does not loop stops and notifies as soon as it reaches the last frame, not
		// a tick later.
		if (myFrame == last && !myIsLooping) {
			setPlaying(false);
			if (listener != null) listener.onEvent(this);
		}
	}
}
