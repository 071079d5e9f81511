/*
 * A subclass supplies readStartValues() and update(). start() captures the calling thread's
 * ThreadController, records the start time, reads the start values, dispatches START and runs the
 * first frame at once. Each tick then reposts itself on that controller until the raw fraction
 * reaches 1, and then END is dispatched. cancel() removes the pending tick and dispatches CANCEL,
 * then END. myIsRunning, myStartTime and the captured controller are shared by start, tick and
 * cancel.
 */
package rs.lib.animator;

import android.os.SystemClock;
import android.view.animation.Interpolator;

import java.util.ArrayList;

import rs.lib.app.ThreadController;
import rs.lib.app.ThreadManager;

/**
 * Time base of the engine's animations, like android.animation.Animator but run on the thread that starts
 * it (its ThreadController, e.g. the GL thread): every frame the elapsed part of the duration goes through
 * the interpolator to update().
 */
public abstract class Animator {
	/**
	 * Delay between ticks, about one frame at 60 Hz; the actual spacing depends on the thread's
	 * queue.
	 */
	private static final long FRAME_MS = 16;

	public interface AnimatorListener {
		void onAnimationStart(Animator value);

		void onAnimationEnd(Animator value);

		void onAnimationCancel(Animator value);

		void onAnimationRepeat(Animator value);
	}

	protected static final int START = 0;
	protected static final int END = 1;
	protected static final int CANCEL = 2;

	private final ArrayList<AnimatorListener> myListeners = new ArrayList<AnimatorListener>();
	private long myDuration = 300;
	private Interpolator myInterpolator;
	private ThreadController myThreadController;
	private long myStartTime;
	private boolean myIsRunning;

	/**
	 * One Runnable instance is kept so that cancel() can remove exactly the callback that was
	 * posted.
	 */
	private final Runnable myTick = new Runnable() {
		@Override
		public void run() {
			tick();
		}
	};

	public void setDuration(long value) {
		myDuration = value;
	}

	public void setInterpolator(Interpolator value) {
		myInterpolator = value;
	}

	public void addListener(AnimatorListener listener) {
		myListeners.add(listener);
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	/**
	 * Starts from the present property values; a running animation starts over.
	 */
	public void start() {
		// A restart cancels first, so listeners see cancel and end for the old run before the new
		// start.
		if (myIsRunning) cancel();
		myThreadController = ThreadManager.current();
		myIsRunning = true;
		myStartTime = SystemClock.uptimeMillis();
		readStartValues();
		dispatch(START);
		// The first frame is applied inside start(), so the property is already set when start()
		// returns.
		tick();
	}

	/**
	 * Stops where it is; listeners get cancel, then end.
	 */
	public void cancel() {
		if (!myIsRunning) return;
		myIsRunning = false;
		// Uses the controller that start() captured, which is the one tick() posts to.
		myThreadController.removeCallbacks(myTick);
		dispatch(CANCEL);
		dispatch(END);
	}

	private void tick() {
		if (!myIsRunning) return;
		long elapsed = SystemClock.uptimeMillis() - myStartTime;
		// E.g. a duration of 300 with 150 ms elapsed gives 0.5. A duration of 0 or less gives 1 at
		// once, so start() ends the animation in the same call.
		float fraction = myDuration <= 0 ? 1 : Math.min(1, elapsed / (float) myDuration);
		update(myInterpolator != null ? myInterpolator.getInterpolation(fraction) : fraction);
		// The end test uses the raw fraction, not the interpolated one, so an interpolator that
		// reaches 1 early does not end the run.
		if (fraction >= 1) {
			myIsRunning = false;
			dispatch(END);
			return;
		}
		myThreadController.postDelayed(myTick, FRAME_MS);
	}

	protected void dispatch(int type) {
		// Copies the list so listeners may change it during dispatch. Any type other than START
		// and END goes to onAnimationCancel.
		ArrayList<AnimatorListener> listeners = new ArrayList<AnimatorListener>(myListeners);
		for (AnimatorListener listener : listeners) {
			if (type == START) listener.onAnimationStart(this);
			else if (type == END) listener.onAnimationEnd(this);
			else listener.onAnimationCancel(this);
		}
	}

	/**
	 * Called by start() before the first update.
	 */
	protected abstract void readStartValues();

	/**
	 * @param fraction 0 at the start, 1 at the end, after the interpolator
	 */
	protected abstract void update(float fraction);
}
