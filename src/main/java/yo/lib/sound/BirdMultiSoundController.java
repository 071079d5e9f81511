/*
 * Turns the sound context's sun, rain, temperature, wind and season into one delay factor, with
 * NaN meaning silence. update compares the factor with the stored one; on a change it removes the
 * pending timer event and, unless silent, starts a new chain. Each timer event plays one tweet and
 * schedules the next. myPendingEvent and myDelayFactor are the state shared by update,
 * scheduleSound and the timer callbacks, so the chain changes pace only when update is called.
 */
package yo.lib.sound;

import rs.lib.sound.SoundPool;
import rs.lib.time.TimerEvent;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.TextUtil;

import yo.lib.model.location.climate.SeasonMap;

/**
 * Bird tweets in daylight; the gap between tweets grows as the sun gets lower and stops in heavy
 * rain, frost, strong wind or winter.
 */
public class BirdMultiSoundController extends MultiSoundController {
	private TimerEvent myPendingEvent;
	/**
	 * The factor the current chain was scheduled with; NaN while silent.
	 */
	private float myDelayFactor = Float.NaN;
	private static final float BIRD_TWEET_VOLUME_FACTOR = 0.2f;
	private static final int CUCKOO_INDEX = 15;
    private static final int TRR_INDEX = 5;
	/**
	 * Indices 1 to 14 without the trill index 5. The cuckoo index 15 is also left out, so both are
	 * picked only by the rare branch.
	 */
	private static final int[] FREQUENT = {1,2,3,4,6,7,8,9,10,11,12,13,14};

	public BirdMultiSoundController(UniversalSoundContext soundContext) {
		super(soundContext);
	}

	public void update() {
		UniversalSoundContext C = mySoundContext;

		float delayFactor = Float.NaN;

        // Silent when the sun is at or below the horizon, or when its elevation is unknown.
        if (!Double.isNaN(C.sunElevation) && C.sunElevation > 0) {
            float v = 1;
            // Elevation 0 maps to factor 10 and 8 maps to 1, so low sun gives gaps up to ten times
            // longer.
            v *= MathUtil.mapRange((float) C.sunElevation, 0, 8, 10, 1);
            delayFactor = v;
        }

		if (C.rainIntensity != null) {
			// Reference comparison: only the same "light" string instance matches; an equal string
			// built elsewhere counts as heavier rain.
			if (C.rainIntensity == "light") {
				// When the sun is down the factor is still NaN here, so rain leaves it NaN.
				delayFactor *= 2;
			}
			else {
				delayFactor = Float.NaN;
			}
		}

		// Frost, strong wind and winter each silence the birds, whatever the factor was before.
		if (C.tem < 0) delayFactor = Float.NaN;

		if (C.windSpeed > 12f) delayFactor = Float.NaN;

		if (!Float.isNaN(delayFactor) && (SeasonMap.SEASON_WINTER.equals(C.seasonId) || SeasonMap.SEASON_NAKED.equals(C.seasonId))) {
			delayFactor = Float.NaN;
		}

		// NaN never equals NaN, so a silent state passes this check on every call and repeats the
		// removal below.
		if (myDelayFactor == delayFactor) return;

		myDelayFactor = delayFactor;
		if (myPendingEvent != null) {
			// Removing the pending event stops the old chain, since only an event that fires
			// schedules the next one.
			mySoundContext.timerQueue.removeEvent(myPendingEvent);
		}

		if (!Float.isNaN(delayFactor)) scheduleSound();

	}

	private void scheduleSound()
	{
		long delay;
		// One time in a hundred the gap ignores the factor and is up to 20 s.
		if (Math.random() < 0.01f) {
			delay = (long)(20000 * Math.random());
		} else {
			// Example: factor 1 gives gaps up to 5 s, and light rain doubles that to 10 s; factor
			// 10, with the sun at the horizon, gives up to 50 s.
			delay = (long)(5000 * Math.random() * myDelayFactor);
		}
		final int loopCount;
		final String name;
		int index;
		// 98% frequent tweets; of the rest, 70% cuckoo and 30% trill.
		if (Math.random() < 0.98) {
			index = RandomUtil.randomInt(0, FREQUENT.length - 1);
			index = FREQUENT[index];
		} else if (Math.random() < 0.7){
			index = CUCKOO_INDEX;
		} else {
            index = TRR_INDEX;
        }

		name = "multi_tweet-" + TextUtil.twoDigits(index);
        if (index == TRR_INDEX) {
            // The trill always plays without looping.
            loopCount = 0;
        } else {
            float lp = (float)Math.random();
            if (lp < 0.3f) {
                // 30% of tweets repeat: loopCount 1 to 4, or 4 to 7 when under 2%, assuming
                // randomInt includes both bounds.
                int count = RandomUtil.randomInt(2, 5)-1;
                if (lp < 0.02f) count = RandomUtil.randomInt(5, 8)-1;
                loopCount = count;
            }
            else loopCount = 0;
        }

		myPendingEvent = new TimerEvent(delay) {
			@Override
			public void run (boolean canceled) {
				// Cleared first, so a later update doesn't try to remove an event that has already
				// run.
				myPendingEvent = null;
				// A cancelled event plays nothing and ends the chain.
				if (canceled) return;
				startSound(name, loopCount);
				// Each played sound schedules the next, so the chain runs until an update cancels
				// it.
				scheduleSound();
			}
		};
		mySoundContext.timerQueue.addEvent(myPendingEvent);
	}

	private void startSound(String name, int loopCount) {
		String filename = "yolib/" + name;
		// Each tweet gets a random place across the whole stereo field.
		float pan = RandomUtil.randomFloat(-1, 1);
		double volumeFactor = Math.random() * 0.5 + 0.1f;
		// Volume ranges from 0.08 to 0.48.
		float volume = (float)(volumeFactor * BIRD_TWEET_VOLUME_FACTOR * 4);
		// Loop count, pan and volume are set on the handle before play, so they apply to this
		// playback.
		SoundPool.Handle sh = myPool.obtain(filename);
		sh.loopCount = loopCount;
		sh.pan = pan;
		sh.volume = volume;
		sh.play();
	}
}
