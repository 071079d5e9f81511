/*
 * Combines the frog and duck controllers with its own daytime bird calls. Each update first
 * updates both children, then recomputes a delay factor from the season and sun elevation. A
 * changed factor removes the pending event and, unless it is NaN, starts a chain in which each
 * fired event plays one goose or crane call through the inherited pool and schedules the next.
 */
package yo.lib.sound;

import rs.lib.sound.SoundPool;
import rs.lib.time.TimerEvent;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.TextUtil;

public class PondSoundController extends MultiSoundController {
	private TimerEvent myPendingEvent;
	private float myDelayFactor = Float.NaN;
	private SoundPool mySoundPool;
	private FrogMultiSoundController myFrogController;
	private DuckMultiSoundController myDuckController;

	public PondSoundController(UniversalSoundContext soundContext) {
		super(soundContext);
		mySoundPool = new SoundPool(soundContext.soundManager);
		mySoundContext.add(mySoundPool);
		myFrogController = new FrogMultiSoundController(soundContext);
		myDuckController = new DuckMultiSoundController(soundContext);
	}

	public void update() {
		myFrogController.update();
		myDuckController.update();
		UniversalSoundContext co = mySoundContext;
		float delayFactor = Float.NaN;

		// Birds call only while the sun is above the horizon outside the winter or naked season; a
		// NaN elevation keeps them silent.
		if (!co.isWinterOrNaked() && !Double.isNaN(co.sunElevation) && co.sunElevation > 0) {
			delayFactor = 50;

			// Low sun spaces the calls widely: elevation 0 gives 50 * 10 = 500 seconds at most,
			// and elevation 8 gives 50.
			delayFactor *= MathUtil.mapRange((float) co.sunElevation, 0, 8, 10, 1);
		}

		if (myDelayFactor == delayFactor) return;

		myDelayFactor = delayFactor;
		if (myPendingEvent != null) {
			mySoundContext.timerQueue.removeEvent(myPendingEvent);
		}

		if (!Float.isNaN(delayFactor)) scheduleSound();

	}

	private void scheduleSound() {
		long delay;
		delay = (long) (myDelayFactor * 1000 * Math.random());

		String name = null;
		float k = (float) Math.random();
		// A k below 0.3 picks a goose call; every other value picks the crane.
		if (k < 0.3) name = "goose-" + TextUtil.twoDigits(RandomUtil.randomInt(1, 3));
		else if (k < 0.3) name = "heron-" + TextUtil.twoDigits(RandomUtil.randomInt(1, 3));
		else if (k < 1) name = "crane";

		final String finalName = name;
		myPendingEvent = new TimerEvent(delay) {
			@Override
			public void run(boolean canceled) {
				myPendingEvent = null;
				if (canceled) return;
				String filename = "yolib/" + finalName;
				float pan = RandomUtil.randomFloat(-1, 1);
				// volumeFactor lies between 0.01 and 0.06, so the volume lies between 0.04 and
				// 0.24.
				double volumeFactor = 0.01 + Math.random() * 0.05;
				float volume = (float) (volumeFactor * 4);
				SoundPool.Handle sh = myPool.obtain(filename);
				sh.pan = pan;
				sh.volume = volume;
				sh.play();
				scheduleSound();
			}
		};
		mySoundContext.timerQueue.addEvent(myPendingEvent);
	}
}
