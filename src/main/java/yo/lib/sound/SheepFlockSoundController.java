/*
 * Plays goat bleats at random times while the sun is at or above the horizon, using the inherited
 * pool and the shared timer queue. update acts only when that day state flips: it removes any
 * pending event and, when switching on, starts a chain in which each fired event plays a sound and
 * schedules the next.
 */
package yo.lib.sound;

import rs.lib.sound.SoundPool;
import rs.lib.time.TimerEvent;

public class SheepFlockSoundController extends MultiSoundController
{
	private TimerEvent myPendingEvent;

	public float volumeFactor = 1;
	public float pan = 0;
	
	private boolean myIsRunning = false;

	public SheepFlockSoundController(UniversalSoundContext soundContext)
	{
		super(soundContext);
	}

	public void update()
	{
		// A NaN elevation compares false, so it counts as night.
		boolean isRunning = mySoundContext.sunElevation >= 0;
		if (myIsRunning == isRunning) return;

		if (myPendingEvent != null) mySoundContext.timerQueue.removeEvent(myPendingEvent);
		myIsRunning = isRunning;
		if (!isRunning) return;

		scheduleSound();
	}

	private void scheduleSound()
	{
		long delay = (long)(120000 * Math.random());
		myPendingEvent = new TimerEvent(delay)
		{
			@Override
			public void run(boolean canceled)
			{
				myPendingEvent = null;
				if (canceled) return;
				String name = "goat";
				startSound(name);
				scheduleSound();
			}
		};

		mySoundContext.timerQueue.addEvent(myPendingEvent);
	}

	private void startSound(String name)
	{
		SoundPool.Handle sh = myPool.obtain("yolib/" + name);
		// The base volume of 0.05 to 0.1 is scaled by the public volumeFactor and then clamped to
		// 0..1.
		float volume = (float)((Math.random() * 0.05f + 0.05f) * volumeFactor);
		volume = Math.min(1, Math.max(0, volume));
		sh.volume = volume;
		sh.pan = pan;
		sh.play();
	}
}
