/*
 * Loads the phone UI atlas and builds a time indicator under a 24-hour format. It then switches
 * the app to a 12-hour format while the indicator is on the stage. Both widths are compared with
 * 100 and 120 units, scaled by the UI quality scale. The app's own format is saved first and put
 * back before the block returns.
 */
package yo.lib.yogl.ui;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.App;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.ui.button.RootContainer;
import rs.lib.ui.button.UiManager;

import yo.lib.yogl.YoglTestSupport;

@RunWith(RobolectricTestRunner.class)
public class TimeIndicatorTest {
	private YoglTestSupport t;

	@After
	public void tearDown() throws Exception {
		// Runs after the test, whether it passed or failed, and disposes what YoglTestSupport set
		// up.
		t.dispose();
	}

	/** The clock widens for the am/pm label when the time format turns to 12 hours while it is shown. */
	@Test
	public void indicatorWidensWhenTheTimeFormatTurnsToTwelveHours() throws Exception {
		t = new YoglTestSupport();
		TextureAtlasLoadTask ui = t.onGl(() -> new TextureAtlasLoadTask(t.renderer, "ui/phone/ui"));
		// The atlas must finish loading before the font manager is initialised from it below.
		t.run(ui);
		float[] widths = t.onGl(() -> {
			t.renderer.stage.getFontManager().init(ui.getAtlas());
			UiManager uiManager = t.renderer.stage.getUiManager();
			RootContainer root = uiManager.rootContainer = new RootContainer(uiManager);
			TimeFormat appFormat = App.getInstance().getTimeFormat();
			App.getInstance().setTimeFormat(TimeFormat.parse("H:mm:ss"));
			TimeIndicator indicator = new TimeIndicator(new Moment());
			TimeLabel label = (TimeLabel) indicator.getContent();
			// Both styles come from the root container made above; ampmFontStyle is for the am/pm
			// label that only 12-hour time shows.
			label.fontStyle = root.getMediumFontStyle();
			label.ampmFontStyle = root.getSmallFontStyle();
			indicator.init();
			t.renderer.stage.addChild(indicator);
			float w24 = indicator.getWidth();
			App.getInstance().setTimeFormat(TimeFormat.parse("h:mm:ss"));
			// This is read right after the format change, with no frame in between, so the new
			// width must already be in place.
			float w12 = indicator.getWidth();
			t.renderer.stage.removeChild(indicator);
			App.getInstance().setTimeFormat(appFormat);
			return new float[] { w24, w12 };
		});
		float qualityScale = t.onGl(() -> t.renderer.stage.getUiManager().qualityScale);
		// At a quality scale of 2, for example, this expects 200 and 240, each within 2.
		assertEquals(100 * qualityScale, widths[0], 2);
		assertEquals(120 * qualityScale, widths[1], 2);
	}
}
