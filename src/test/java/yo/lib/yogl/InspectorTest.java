/*
 * Drives the weather widgets on a live test stage. startWithWeatherAndUi builds the
 * YoglTestSupport, waits for the location's current weather and forecast, and loads the phone UI
 * atlas, fonts and root container. Each test then builds a PhoneInspector, ForecastPanel or
 * ClassicInspector and overrides the moment model's debug weather. It advances frames and reads
 * back child texts, visibility, positions or rotations. Every read and write of stage objects is
 * wrapped in an onGl call, and tearDown disposes the support object that the setup helper stored
 * in the shared field.
 */
package yo.lib.yogl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.text.cache.TextField;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.ui.button.RootContainer;
import rs.lib.ui.button.UiManager;

import yo.lib.YoSession;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.yogl.ui.forecastPanel.DayTile;
import yo.lib.yogl.ui.forecastPanel.ForecastPanel;
import yo.lib.yogl.ui.inspector.classic.ClassicInspector;
import yo.lib.yogl.ui.inspector.phone.PhoneInspector;

@RunWith(RobolectricTestRunner.class)
public class InspectorTest {
	/**
	 * Assigned by startWithWeatherAndUi at the start of every test and disposed in tearDown; all
	 * helper methods and lambdas reach the stage, renderer and moment model through it.
	 */
	private YoglTestSupport t;

	@After
	public void tearDown() throws Exception {
		t.dispose();
	}

	/**
	 * The location's weather comes from the (local) server; the inspector shows its current
	 * temperature and feels-like, and the forecast panel the days ahead.
	 */
	@Test
	public void inspectorAndForecastPanelShowTheLocationWeather() throws Exception {
		startWithWeatherAndUi();
		Location location = t.momentModel.location;
		PhoneInspector inspector = t.onGl(() -> {
			UiManager uiManager = t.renderer.stage.getUiManager();
			PhoneInspector i = new PhoneInspector(t.momentModel);
			// The chained assignment gives the plain, small and wind styles the same root font
			// style; only the temperature uses the medium one.
			i.fontStyle = i.smallFontStyle = i.windFontStyle = uiManager.rootContainer.getFontStyle();
			i.temperatureFontStyle = uiManager.rootContainer.getMediumFontStyle();
			t.renderer.stage.addChild(i);
			i.setWidth(YoglTestSupport.WIDTH);
			return i;
		});
		ForecastPanel panel = t.onGl(() -> {
			ForecastPanel p = new ForecastPanel(location);
			p.smallFontStyle = t.renderer.stage.getUiManager().rootContainer.getSmallFontStyle();
			p.mediumFontStyle = t.renderer.stage.getUiManager().rootContainer.getMediumFontStyle();
			t.renderer.stage.addChild(p);
			p.setSize(YoglTestSupport.WIDTH, 120);
			return p;
		});
		// Three frames let the inspector and the panel take in the loaded weather and lay out
		// before their texts are read.
		t.frames(3);

		// The expected text is formatted from the same weather model the inspector reads, so the
		// check ties the label to WeatherUtil's output rather than to a fixed number. The
		// emptiness check stops two empty strings from passing as equal.
		String temperature = t.onGl(() -> WeatherUtil.formatTemperature(t.momentModel.weather, false));
		assertFalse(temperature.isEmpty());
		assertEquals(temperature, t.onGl(() -> inspector.getTemperatureTxt().getText()));

		// Tiles are the panel's children in day order: index 0 is today and index DAY_COUNT - 1 is
		// the last forecast day.
		DayTile today = t.onGl(() -> (DayTile) panel.getChildAt(0));
		DayTile tomorrow = t.onGl(() -> (DayTile) panel.getChildAt(1));
		DayTile last = t.onGl(() -> (DayTile) panel.getChildAt(ForecastPanel.DAY_COUNT - 1));
		assertTrue(t.onGl(() -> today.getSelected()));
		assertTrue(t.onGl(() -> tomorrow.getTemperatureLabel().isVisible()));
		// The regex only asks for at least one digit somewhere, so any unit or sign around the
		// number is accepted.
		assertTrue(t.onGl(() -> tomorrow.getTemperatureLabel().getText().matches(".*\\d.*")));

		// feels like at -5: the wind chill of the sustained wind (3 m/s), not of the gusts (15 m/s)
		t.onGl(() -> {
			// The debug weather overrides the loaded weather. Setting have to true and clearing
			// the temperature error makes the -5 count as a valid reading.
			MomentWeather w = t.momentModel.weatherController.getDebugWeather();
			w.have = true;
			w.temperature.setValue(-5);
			w.temperature.error = null;
			w.wind.reflectJson(new JSONObject("{\"speed\":{\"value\":\"3\"},\"gusts\":{\"speed\":\"15\"}}"));
			t.momentModel.weatherController.setDebugWeather(w);
			// Flagging a weather delta before apply makes the model push the change to its
			// listeners, the inspector among them.
			t.momentModel.requestDelta().weather = true;
			t.momentModel.apply();
			return null;
		});
		// Two frames let the inspector rebuild its page; the expected text ends with the degree
		// sign U+00B0.
		t.frames(2);
		assertEquals("Feels like -10\u00b0", t.onGl(() -> ((TextField) ((DisplayObjectContainer) ((DisplayObjectContainer) inspector
				.getChildByName("container")).getChildByName("page0")).getChildByName("[feelsLike]")).getText()));

		// a panel narrower than seven touch areas (48 dp) swipes its row: with auto swipe the last day, once
		// chosen, comes into view and today's tile goes out; a focus on today's tile swipes it back
		t.onGl(() -> {
			panel.setAutoSwipeToSelection(true);
			// Seven 48 dp areas need 336, so a width of 200 leaves the row wider than the panel
			// and forces a swipe.
			panel.setWidth(200);
			return null;
		});
		t.frames(1);
		t.onGl(() -> {
			// Moving the panel's moment to the last tile's local day and dispatching the change is
			// what selects that tile and starts the auto swipe.
			panel.getMoment().setLocalDay(last.getMoment().getLocalTime());
			panel.getMoment().dispatchChange();
			return null;
		});
		// The swipe takes more than one frame, so this polls one frame at a time for up to 5 s of
		// wall time. It stops once the last tile's right edge is within 200; the assert below then
		// fails if time ran out.
		long until = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < until && t.onGl(() -> last.getX() + last.getWidth() > 200)) t.frames(1);
		assertTrue(t.onGl(() -> last.getSelected() && last.getX() + last.getWidth() <= 200 && last.isVisible()));
		assertFalse(t.onGl(() -> today.isVisible()));
		t.onGl(() -> {
			// Focus alone, with no change of selection, must bring today's tile back; the loop
			// waits until its left edge is no longer negative.
			today.setFocused(true);
			return null;
		});
		until = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < until && t.onGl(() -> today.getX() < 0)) t.frames(1);
		assertTrue(t.onGl(() -> today.getX() >= 0 && today.isVisible()));
	}

	/**
	 * The classic inspector's wind line: a wind with a direction shows the direction text, a calm
	 * wind after it shows "Calm" and no direction.
	 */
	@Test
	public void classicWindLineDropsTheDirectionWhenTheWindTurnsCalm() throws Exception {
		ClassicInspector inspector = createClassicInspector();
		DisplayObjectContainer wind = line(inspector, 1);
		setDebugWind("{\"speed\":{\"value\":\"5\"},\"direction\":{\"value\":\"90\"}}");
		assertTrue(t.onGl(() -> wind.getChildAt(2).isVisible()));

		setDebugWind("{\"speed\":{\"calm\":true}}");
		// Only the ending is checked, so any label before "Calm" is allowed.
		assertTrue(t.onGl(() -> ((TextField) wind.getChildAt(0)).getText()).endsWith("Calm"));
		assertFalse(t.onGl(() -> wind.getChildAt(2).isVisible()));
	}

	/**
	 * The classic inspector's pressure arrow: a steady trend turns the arrow by a quarter turn from
	 * its half-turn base (-90 degrees), a rapid rise by -160 degrees.
	 */
	@Test
	public void classicPressureArrowTurnsByTheTrendAngle() throws Exception {
		ClassicInspector inspector = createClassicInspector();
		DisplayObjectContainer arrow = (DisplayObjectContainer) line(inspector, 2).getChildAt(1);
		// Trend 0: pi - pi/2 = pi/2 (about 1.5708). Trend 1: pi + toRadians(-160) = pi - 2.7925 =
		// 0.3491, matched within 1e-4.
		assertEquals(Math.PI / 2, pressureArrowRotation(inspector, arrow, 0), 1e-4);
		assertEquals(Math.toRadians(-160) + Math.PI, pressureArrowRotation(inspector, arrow, 1), 1e-4);
	}

	/** Starts the stage, waits for the location's weather (current and forecast) and loads the phone ui with its fonts. */
	private void startWithWeatherAndUi() throws Exception {
		t = new YoglTestSupport();
		t.createStage();
		Location location = t.momentModel.location;
		// reload(true) starts the fetch. Each pass idles the Robolectric main looper, so posted
		// callbacks run, and then renders a frame. The loop ends once there is current weather and
		// at least one forecast point, and fails after 20 s.
		location.weather.reload(true);
		long end = System.currentTimeMillis() + 20000;
		while (!location.weather.current.have() || location.weather.forecast.forecastPoints == null
				|| location.weather.forecast.forecastPoints.size() == 0) {
			assertTrue("weather not loaded", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			t.frames(1);
		}
		// The atlas must be loaded before fonts are set up from it. The new RootContainer then
		// supplies the font styles the tests read, so it must exist before any widget is built.
		TextureAtlasLoadTask ui = t.onGl(() -> new TextureAtlasLoadTask(t.renderer, "ui/phone/ui"));
		t.run(ui);
		t.onGl(() -> {
			YoSession.getCurrent().uiAtlas = ui.getAtlas();
			t.renderer.stage.getFontManager().init(ui.getAtlas());
			UiManager uiManager = t.renderer.stage.getUiManager();
			uiManager.rootContainer = new RootContainer(uiManager);
			return null;
		});
	}

	private ClassicInspector createClassicInspector() throws Exception {
		startWithWeatherAndUi();
		ClassicInspector inspector = t.onGl(() -> {
			ClassicInspector i = new ClassicInspector(t.momentModel);
			t.renderer.stage.addChild(i);
			return i;
		});
		// Two frames let the new inspector build its pages before line() walks them.
		t.frames(2);
		return inspector;
	}

	private DisplayObjectContainer line(ClassicInspector inspector, int index) throws Exception {
		// Walks container, page0, then the child at index; a missing name or a wrong type fails
		// with an exception rather than an assertion.
		return t.onGl(() -> (DisplayObjectContainer) ((DisplayObjectContainer) ((DisplayObjectContainer) inspector
				.getChildByName("container")).getChildByName("page0")).getChildAt(index));
	}

	private void setDebugWind(String json) throws Exception {
		t.onGl(() -> {
			// Only the wind is replaced; the rest of the debug weather keeps whatever values it
			// already had, with have set to true.
			MomentWeather w = t.momentModel.weatherController.getDebugWeather();
			w.have = true;
			w.wind.reflectJson(new JSONObject(json));
			t.momentModel.weatherController.setDebugWeather(w);
			t.momentModel.requestDelta().weather = true;
			t.momentModel.apply();
			return null;
		});
		// One frame is enough for the classic inspector to show the new wind before the caller
		// checks it.
		t.frames(1);
	}

	private double pressureArrowRotation(ClassicInspector inspector, DisplayObjectContainer arrow, float trend) throws Exception {
		return t.onGl(() -> {
			// Writes the trend straight into the model's weather and calls update synchronously,
			// so the rotation is read in the same call with no frame in between.
			t.momentModel.weather.pressure.trend = trend;
			inspector.update();
			return (double) arrow.getChildAt(0).getRotation();
		});
	}
}
