/*
 * Keeps one looping cricket player registered in the shared sound context and, on each update,
 * switches it on or off and sets its volume.
 */
package yo.lib.sound;

import rs.lib.sound.SoundPlayer;

public class CricketSoundController extends MultiSoundController
{
	private SoundPlayer myCricketsPlayer;

	public CricketSoundController(UniversalSoundContext soundContext)
	{
		super(soundContext);
		SoundPlayer sp = new SoundPlayer(soundContext.soundManager, "yolib/crickets_loop_1");
		sp.setLoop(true);
		myCricketsPlayer = sp;
		mySoundContext.add(myCricketsPlayer);
	}

	public void update()
	{
		UniversalSoundContext C = mySoundContext;

		float factor = Float.NaN;

		// If any condition fails, factor stays NaN and the player stops; an unknown temperature
		// counts as warm enough.
		if (
			!C.isWinterOrNaked() &&
			!C.isSunRising &&
			C.rainIntensity == null &&
			!C.weather.sky.isOvercast() &&
			(Float.isNaN(C.tem) || C.tem > 5)) {
			factor = SoundControllerUtil.findDawnVolumeFactor(C.sunElevation);
		}

		final SoundPlayer sp = myCricketsPlayer;
		final boolean canPlay = !Float.isNaN(factor);
		sp.setPlay(canPlay);

		if (canPlay) {
			// A dawn factor of 0.5 gives 0.01 * 0.5 * 4 = 0.02.
			float volume = 0.01f * factor;
			volume *= 4;
			sp.setVolume(volume);
		}
	}
}
