/*
 * Plays random dog barks through the inherited pool, keeping at most one pending event on the
 * context's timer queue. update only starts the chain when nothing is pending; each fired event
 * plays a bark and schedules the next, so the chain continues until an event is cancelled.
 */
package yo.lib.sound;

import rs.lib.sound.SoundPool;
import rs.lib.time.TimerEvent;
import rs.lib.util.RandomUtil;
import rs.lib.util.TextUtil;

public class DogMultiSoundController extends MultiSoundController {
	private TimerEvent myPendingEvent;

	public DogMultiSoundController(UniversalSoundContext soundContext) {
		super(soundContext);
	}

	public void update() {
		if (myPendingEvent != null) return;

		scheduleSound();
	}

	private void scheduleSound()
	{
		// Barks are spaced uniformly between 0 and 60 seconds.
		long delay = (long)(Math.random() * 60000);
		final String name = "dog-" + TextUtil.twoDigits(RandomUtil.randomInt(1, 10));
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
		String filename = "yolib/" + name;
		float pan = RandomUtil.randomFloat(-1, 1);
		double volumeFactor = Math.random() * 0.2f + 0.1f;
		// volumeFactor lies in 0.1 to 0.3, so the volume lies between 0.04 and 0.12.
		float volume = (float)(volumeFactor * 0.1f * 4);
		SoundPool.Handle sh = myPool.obtain(filename);
		sh.loopCount = 0;
		sh.pan = pan;
		sh.volume = volume;
		sh.play();
	}
}
