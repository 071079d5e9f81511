/*
 * Checks that sky and light follow both the time and the weather. setMoment moves the moment model
 * to a GMT instant, installs a debug weather through setWeather and lets three frames pass. The
 * test then samples the stage model's sun visibility, darkness and ambient color, plus the
 * ClassicSky sun and overcast boxes. Both samples are taken before any assertion, so a failure
 * always reports against complete data. setWeather is package-static because SoundTest reuses it.
 */
package yo.lib.yogl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.time.TimeUtils;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.sky.ClassicSky;

@RunWith(RobolectricTestRunner.class)
public class SkyTest {
	private YoglTestSupport t;

	@After
	public void tearDown() throws Exception {
		t.dispose();
	}

	@Test
	public void skyAndLightFollowTheWeatherAndTheMoment() throws Exception {
		t = new YoglTestSupport();
		t.createStage();
		YoStageModel model = t.stage.getModel();
		ClassicSky sky = t.onGl(() -> t.stage.getClassicSky());

		// a clear midsummer noon in Oxford
		setMoment("2024-06-21T12:00:00Z", "clear", "no");
		// Requires both the model and the drawn sun box to agree that the sun is up.
		boolean sunDay = t.onGl(() -> model.getSkyModel().isSunVisible() && sky.sunBox.getChildAt(0).isVisible());
		boolean darkDay = t.onGl(() -> model.light.isDarkForHuman());
		int lightDay = t.onGl(() -> model.light.getAmbientLightColor());
		boolean overcastDay = t.onGl(() -> sky.overcastBox.getChildAt(0).isVisible());

		// a rainy night
		setMoment("2024-06-21T23:30:00Z", "overcast", "rain");
		// Uses || so that either the model or the sun box showing a sun at night makes the later
		// assertFalse fail.
		boolean sunNight = t.onGl(() -> model.getSkyModel().isSunVisible() || sky.sunBox.getChildAt(0).isVisible());
		boolean darkNight = t.onGl(() -> model.light.isDarkForHuman());
		int lightNight = t.onGl(() -> model.light.getAmbientLightColor());
		boolean overcastNight = t.onGl(() -> sky.overcastBox.getChildAt(0).isVisible());

		assertTrue(sunDay);
		assertFalse(sunNight);
		assertFalse(darkDay);
		assertTrue(darkNight);
		// Only a difference is required between the noon and night ambient colors; no particular
		// color is checked.
		assertNotEquals(lightDay, lightNight);
		assertFalse(overcastDay);
		assertTrue(overcastNight);
	}

	private void setMoment(String gmt, String clouds, String precipitation) throws Exception {
		MomentModel m = t.momentModel;
		t.onGl(() -> {
			// The time is changed and dispatched before the weather is applied, so listeners see
			// the new moment when the weather delta arrives.
			m.moment.setGmt(TimeUtils.parseDateTime(gmt));
			m.moment.dispatchChange();
			setWeather(m, clouds, precipitation);
			return null;
		});
		t.frames(3);
	}

	/**
	 * Gives the moment this weather, through the moment model's weather override.
	 */
	static void setWeather(MomentModel m, String clouds, String precipitation) {
		MomentWeather w = m.weatherController.getDebugWeather();
		w.have = true;
		// Temperature is fixed at 18 with its error cleared so the override counts as valid
		// weather; precipitation intensity is always "regular", which SoundTest later expects
		// back.
		w.temperature.setValue(18);
		w.temperature.error = null;
		w.sky.clouds.setValue(clouds);
		w.sky.precipitation.mode = precipitation;
		w.sky.precipitation.intensity = "regular";
		w.sky.precipitation.error = null;
		m.weatherController.setDebugWeather(w);
		// Flagging the weather delta before apply makes the moment model publish the changed debug
		// weather to the stage.
		m.requestDelta().weather = true;
		m.apply();
	}
}
