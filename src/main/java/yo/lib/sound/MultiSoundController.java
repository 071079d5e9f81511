/*
 * Base for context-driven controllers: it holds the shared context and creates a sound pool
 * registered with it for subclasses to play through.
 */
package yo.lib.sound;

import rs.lib.sound.SoundPool;

public class MultiSoundController {
	protected UniversalSoundContext mySoundContext;
	protected SoundPool myPool;

	public MultiSoundController(UniversalSoundContext soundContext) {
		mySoundContext = soundContext;
		myPool = new SoundPool(soundContext.soundManager);
		mySoundContext.add(myPool);
	}
}
