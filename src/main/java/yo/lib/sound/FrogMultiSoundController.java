/*
 * Schedules random frog calls on the shared timer queue, with every input read from the context
 * and a delay factor that shrinks while the sun sets near the horizon. Each update recomputes the
 * factor; a change removes the pending event and, unless the factor is NaN, starts a chain in
 * which each fired event plays one call and schedules the next.
 */
package yo.lib.sound;

import rs.lib.sound.SoundPool;
import rs.lib.time.TimerEvent;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.TextUtil;

public class FrogMultiSoundController extends MultiSoundController {
	private TimerEvent myPendingEvent;
	private float myDelayFactor = Float.NaN;

	public FrogMultiSoundController(UniversalSoundContext soundContext) {
		super(soundContext);
	}

	public void update()
	{
		UniversalSoundContext C = mySoundContext;
		float delayFactor = Float.NaN;

		if (!C.isWinterOrNaked()) {
			delayFactor = 10;

			float k = 1;

			// While the sun is rising or its elevation is unknown, the factor stays at 10.
			if (Double.isNaN(C.sunElevation) || C.isSunRising) {

			}
			else if (C.sunElevation < 0) {
				// k runs from 1 at elevation -1 down to 0.1 at 0, so calls come fastest at the
				// horizon.
				k = MathUtil.mapRange((float)C.sunElevation, -1, 0, 1, 0.1f);
				delayFactor *= k;
			}
			else if (C.sunElevation < 1) {
				k = MathUtil.mapRange((float)C.sunElevation, 0, 1, 0.1f, 1);
				delayFactor *= k;
			}

			if (C.rainIntensity != null) {
				// Light rain doubles the spacing; heavier rain or frost below 0 stops the calls.
				if (C.rainIntensity == "light") delayFactor *= 2;
				else delayFactor = Float.NaN;
			}

			if (C.tem < 0) delayFactor = Float.NaN;
		}

		if (myDelayFactor == delayFactor) return;

		myDelayFactor = delayFactor;
		if (myPendingEvent != null) {
			mySoundContext.timerQueue.removeEvent(myPendingEvent);
		}

		if (!Float.isNaN(delayFactor)) scheduleSound();
	}

	private void scheduleSound()
	{
		long delay;
		// Three calls in a hundred may wait up to four times the factor in seconds.
		if (Math.random() < 0.03) {
			delay = (long)(myDelayFactor * 4 * 1000 * Math.random());
		} else {
			delay = (long)(myDelayFactor * 1000 * Math.random());
		}

		// The frog sound is chosen when the event is scheduled, not when it fires.
		final String name = "frog-" + TextUtil.twoDigits(RandomUtil.randomInt(1, 12));
		myPendingEvent = new TimerEvent(delay) {
			@Override
			public void run (boolean canceled) {
				myPendingEvent = null;
				if (canceled) return;
				startSound(name);
				scheduleSound();
			}
		};
		mySoundContext.timerQueue.addEvent(myPendingEvent);
	}

	private void startSound(String name) {
		SoundPool.Handle sh = myPool.obtain("yolib/" + name);

		sh.loopCount = 0;
		sh.pan = RandomUtil.randomFloat(-1, 1);
		float volumeFactor = (float)Math.random();
		// The volume is (0.2 + v^4) * 0.8, which ranges from 0.16 to 0.96.
		float volume = 0.2f + volumeFactor * volumeFactor * volumeFactor * volumeFactor;
		volume *= 0.2f;
		volume *= 4;
		sh.volume = volume;
		sh.play();
	}
}
