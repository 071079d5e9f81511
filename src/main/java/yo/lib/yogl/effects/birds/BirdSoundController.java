/*
 * Plays randomly timed cries for one bird. start picks the interval range by bird type and
 * schedules the first cry. tick counts that timer down, and on expiry onCry plays a sound through
 * the host's SoundPool, with volume set by the bird's depth and pan set by its horizontal
 * position, then schedules the next cry.
 */
package yo.lib.yogl.effects.birds;

import rs.lib.Logger;
import rs.lib.Range;
import rs.lib.display.FrameAnimation;
import rs.lib.sound.SoundPool;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;

public class BirdSoundController {
	
	private static final String CRY_CROW = "crow1";
	private static final String[] CRY_SEAGULL = { "seagull1", "seagull2" };

	/**
	 * Crows wait up to 600000 ms (10 minutes), seagulls up to 800 * 60 = 48000 ms.
	 */
	private static final Range CRY_CROW_RANGE = new Range(0, 10 * 60000);
	private static final Range CRY_SEAGULL_RANGE = new Range(0, 800 * 60);
	
	private Bird myBird;
	private Range myCryRange = CRY_CROW_RANGE;
	/**
	 * NaN until start, so tick does nothing before then.
	 */
	private float myCryTimer = Float.NaN;

	public BirdSoundController(Bird bird) {
		myBird = bird;
	}
		
	public void start() {
		myCryRange = CRY_CROW_RANGE;
		if(myBird.type.equals("seagull")) {
			myCryRange = CRY_SEAGULL_RANGE;
		}
		scheduleNextCry();
	}

	public void tick(long deltaMs) {

		if(!Float.isNaN(myCryTimer)) {
			// Elapsed time is divided by Logger.minScale; with minScale 2, a 50 ms tick removes
			// 25.
			myCryTimer -= deltaMs / Logger.minScale;
			if(myCryTimer <= 0) {
				onCry();
			}
		}
	}

	private void scheduleNextCry() {
		myCryTimer = (long)RandomUtil.randomValue(myCryRange);
	}


	private void onCry() {
		
		String sound = CRY_CROW;
		float volume = 0.8f;
		if(CoreUtil.equalsNullSafe(myBird.type, "seagull")) {
			sound = RandomUtil.pickRandomString(CRY_SEAGULL);
			// Seagull base volume becomes 4, and the clamp below caps the final value at 1.
			volume *= 5;
		}

		BirdHost nest = myBird.getNest();
		v3d pos = myBird.getPosition();
		FrameAnimation body = myBird.getBody();
		// z-depth based volume
		float m = 0.8f;
		float q = 0.2f;
		float sz0 = 0;
		float sz1 = nest.skyZdepth;
		float z = pos.z;
		// Maps z from 0 to skyZdepth onto 0.2..1.0; with a depth of 200, z = 100 gives 0.6.
		float depthFactor = (m * (z - sz0) / (sz1 - sz0)) + q;
		volume *= depthFactor;
		
		// X-based panning
		float maxX = nest.getWidth();
		float x = body.getX();
		// x = 0 pans to -1, mid-width to 0 and full width to +1; the value is clamped to [-1, 1]
		// below.
		float pan = (x / maxX) * 2 - 1;
		
		SoundPool.Handle ps = nest.getSoundPool().obtain(SOUND_PATH + sound);
		ps.pan = Math.min(1, Math.max(-1, pan));
		ps.volume = Math.min(1, Math.max(0, volume));
		ps.play();
		
		scheduleNextCry();
	}


	public void dispose()	{
	}
	
	private static final String SOUND_PATH = "yolib/";
}
