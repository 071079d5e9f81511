/*
 * Checks the cricket sound against weather and time of day without waiting for frames. A
 * SoundManager over the "sound" folder feeds a UniversalSoundContext bound to the stage model, and
 * a CricketSoundController reads that context. For each case, update sets the moment and weather,
 * copies the stage model into the context, runs the controller once, and reads whether its private
 * cricket player is playing.
 */
package yo.lib.yogl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.sound.SoundManager;
import rs.lib.sound.SoundPlayer;
import rs.lib.time.TimeUtils;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.UniversalSoundContext;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	private YoglTestSupport t;

	@After
	public void tearDown() throws Exception {
		t.dispose();
	}

	/**
	 * Crickets sing on a warm clear summer dusk and fall silent in the rain.
	 */
	@Test
	public void cricketsFollowTheWeatherAndTheTimeOfDay() throws Exception {
		t = new YoglTestSupport();
		t.createStage();
		MomentModel m = t.momentModel;
		// The sound manager is built outside onGl; the context and controller are built inside it,
		// after the stage exists.
		SoundManager soundManager = new SoundManager(RuntimeEnvironment.getApplication(), "sound");
		UniversalSoundContext context = t.onGl(() -> new UniversalSoundContext(soundManager, t.stage.getModel()));
		CricketSoundController crickets = t.onGl(() -> new CricketSoundController(context));
		t.onGl(() -> {
			context.setPlay(true);
			return null;
		});

		// dusk in Oxford at midsummer, the sun low over the horizon
		assertTrue(update(context, crickets, m, "2024-06-21T19:45:00Z", "clear", "no"));
		// The context's sunElevation is taken from the stage model; its magnitude must be under
		// 10.
		assertTrue(Math.abs(context.sunElevation) < 10);
		assertNull(context.rainIntensity);

		assertFalse(update(context, crickets, m, "2024-06-21T19:45:00Z", "overcast", "rain"));
		// This is the intensity that SkyTest.setWeather always sets; it is null while no rain
		// falls.
		assertEquals("regular", context.rainIntensity);

		// noon: the sun is too high for crickets
		assertFalse(update(context, crickets, m, "2024-06-21T12:00:00Z", "clear", "no"));
	}

	private boolean update(UniversalSoundContext context, CricketSoundController crickets, MomentModel m, String gmt, String clouds,
			String precipitation) throws Exception {
		return t.onGl(() -> {
			m.moment.setGmt(TimeUtils.parseDateTime(gmt));
			m.moment.dispatchChange();
			SkyTest.setWeather(m, clouds, precipitation);
			// readStageModel must come after the weather is applied and before crickets.update, or
			// the controller decides on the previous case's values.
			context.readStageModel();
			crickets.update();
			// The player is a private field, read by reflection; renaming myCricketsPlayer breaks
			// this lookup with NoSuchFieldException.
			Field field = CricketSoundController.class.getDeclaredField("myCricketsPlayer");
			field.setAccessible(true);
			return ((SoundPlayer)field.get(crickets)).isPlay();
		});
	}
}
