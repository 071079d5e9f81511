/*
 * Plays occasional horse or cow sounds through its own sound pool and timer queue, independent of
 * the shared context. start sets a base delay and begins a chain in which each fired event plays a
 * sound and schedules the next. setPlay pauses or resumes the queue and the pool together, and
 * dispose releases them; a second call to dispose reports a failure.
 */
package yo.lib.sound;

import rs.lib.Logger;
import rs.lib.sound.PanProvider;
import rs.lib.sound.SoundManager;
import rs.lib.sound.SoundPool;
import rs.lib.time.TimerEvent;
import rs.lib.time.TimerQueue;
import rs.lib.util.RandomUtil;

public class HorseSoundController {
	public static final String SNORT[] = {"horse_snort-01", "horse_snort-02", "horse_snort-03"};
	public static final String NEIGH[] = {"horse_neigh-01", "horse_neigh-02"};
	public static final String MOO[] = {"moo-01", "moo-02", "moo-03", "moo-04"};
	public static final String SHEEP[] = {"sheep1"};
	public static final String NEIGH_LONG = "horse_neigh_long";
	private SoundPool myPool;
	private TimerEvent myPendingEvent;
	
	/**
	 * Base delay for scheduling sounds; Float.NaN disables scheduling.
	 */
	private float mySoundDelay;
	
 	/**
 	 * Queue of pending sound events.
 	 */
	private TimerQueue myTimerQueue;
	
	/**
	 * Function to give the pan, called when a sound is about to start.
	 */
	public PanProvider providePan = null;

	/**
	 * 0-Horse
	 * 1-Cow
	 */
	private int myRole = 0;

	/**
	 * Role 0 picks horse sounds and role 1 picks cow sounds; any other role leaves the sound name
	 * null.
	 */
	public HorseSoundController(SoundManager soundManager, int role) {

		myRole = role;
		myTimerQueue = new TimerQueue();
		myPool = new SoundPool(soundManager);

	}

	public void dispose() {
		if (myPool == null) {
			Logger.failWith("HorseSoundController disposed for the second time");
			return;
		}
		myTimerQueue.dispose();
		myPool.dispose();
		myPool = null;
	}

	
	public void start() {
		// With a 150-second base, each delay falls between 0 and 300 seconds.
		mySoundDelay = 150000;

		if (!Float.isNaN(mySoundDelay)) scheduleSound();
	}


	private void scheduleSound()
	{
		long delay = (long)(mySoundDelay * 2 * Math.random());

		String name = null;

		// A value of n below 0.05 picks the long neigh (5%), below 0.2 a short neigh (15%), and
		// otherwise a snort (80%).
		if (myRole == 0) {
			float n = (float)Math.random();
			if (n < 0.05) name = NEIGH_LONG;
			else if (n < 0.2) name = RandomUtil.pickRandom(NEIGH);
			else name = RandomUtil.pickRandom(SNORT);
		}else if(myRole == 1) {
			name = RandomUtil.pickRandom(MOO);
		}

		// Removing the previous event keeps only one sound pending when start is called again.
		if (myPendingEvent != null) myTimerQueue.removeEvent(myPendingEvent);
		final String finalName = name;
		myPendingEvent = new TimerEvent(delay) {
			@Override
			public void run (boolean canceled) {
				myPendingEvent = null;
				if (canceled) return;
				startSound(finalName);
				scheduleSound();
			}
		};
		myTimerQueue.addEvent(myPendingEvent);
	}


	public void startSound(String name)
	{
        String filename = "yolib/" + name;
        float pan = 0;
        if (providePan != null) pan = providePan.run();
        SoundPool.Handle sh = myPool.obtain(filename);
        sh.loopCount = 0;
		// The provider's pan is clamped to -1..1, and the volume is always 0.2.
		sh.pan = Math.min(1, Math.max(-1, pan));
        sh.volume = Math.min(1, Math.max(0, 0.2f));
        sh.play();
    }

	
	public void setPlay(boolean play) {
		myTimerQueue.setRunning(play);
		myPool.setPlay(play);
	}

}
