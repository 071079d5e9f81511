/*
 * Schedules random duck calls on the shared timer queue, spaced by a delay factor that each update
 * recomputes from the season, rain and temperature. Rain and temperature come from this class's
 * own public fields, while the season check uses the context. When the factor changes, the pending
 * event is removed and, unless the factor is NaN, a new chain starts in which each fired event
 * plays one call and schedules the next.
 */
package yo.lib.sound;

import rs.lib.sound.SoundPool;
import rs.lib.time.TimerEvent;
import rs.lib.util.RandomUtil;
import rs.lib.util.TextUtil;

public class DuckMultiSoundController extends MultiSoundController
{
	private TimerEvent myPendingEvent;
	public boolean isSunRising;
	public float sunElevation;
	public float windSpeed;
	public float tem;
	public String rainIntensity;
	private float myDelayFactor = Float.NaN;
	public String seasonId;

	public DuckMultiSoundController(UniversalSoundContext soundContext)
	{
		super(soundContext);
	}

	public void update()
	{
		float delayFactor = Float.NaN;

		if (!mySoundContext.isWinterOrNaked()) {
			delayFactor = 10;

			if (rainIntensity != null) {
				// Light rain doubles the base spacing from 10 to 20 seconds; any other rain value
				// stops the calls.
				if (rainIntensity == "light") delayFactor = 20;
				else delayFactor = Float.NaN;
			}

			if (tem < 0) delayFactor = Float.NaN;
		}

		// NaN never equals NaN, so while calls are disabled, every update still passes this check,
		// removes any pending event and schedules nothing.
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
		// About one call in a hundred waits up to four times longer; a factor of 10 allows up to
		// 40 seconds instead of 10.
		if (Math.random() < 0.01) {
			delay = (long)(myDelayFactor * 4 * 1000 * Math.random());
		} else {
			delay = (long)(myDelayFactor * 1000 * Math.random());
		}
		myPendingEvent = new TimerEvent(delay) {
			@Override
			public void run (boolean canceled) {
				myPendingEvent = null;
				if (canceled) return;
				int index = RandomUtil.randomInt(1, 8);
				startSound(index);
				scheduleSound();
			}
		};
		mySoundContext.timerQueue.addEvent(myPendingEvent);
	}

	private void startSound(int index) {
		String name = "duck-" + TextUtil.twoDigits(index);
		String filename = "yolib/" + name;
		int loopCount = 0;
		// Only indices 4 through 7 get a random loop count; every other call plays once.
		if (index >= 4 && index <= 7) loopCount = RandomUtil.randomInt(1, 5)-1;
		float pan = RandomUtil.randomFloat(-1, 1);
		float volumeFactor = (float)Math.random();
		// Raising the random value to the fourth power keeps most calls near the 0.2 floor; 0.5
		// gives (0.2 + 0.0625) * 0.5 * 4 = 0.525.
		float volume = 0.2f + volumeFactor * volumeFactor * volumeFactor * volumeFactor;
		volume *= 0.5f;
		volume *= 4;
		SoundPool.Handle sh = myPool.obtain(filename);
		sh.loopCount = loopCount;
		sh.pan = pan;
		sh.volume = volume;
		sh.play();
	}
}
