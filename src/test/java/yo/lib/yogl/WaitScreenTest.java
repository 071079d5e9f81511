/*
 * Checks the wait screen's progress page on a wide stage. The phone UI atlas, fonts and root
 * container are set up as in InspectorTest. The renderer is then resized, and a WaitScreen showing
 * its progress page for the moment model's location is added. The page's weather container and its
 * icon must show, and after the location id is cleared and two frames pass, the icon must stay
 * hidden.
 */
package yo.lib.yogl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.ui.button.RootContainer;
import rs.lib.ui.button.UiManager;

import yo.lib.YoSession;
import yo.lib.yogl.ui.screen.wait.ProgressWaitPage;
import yo.lib.yogl.ui.screen.wait.WaitScreen;

@RunWith(RobolectricTestRunner.class)
public class WaitScreenTest {
	private YoglTestSupport t;

	@After
	public void tearDown() throws Exception {
		t.dispose();
	}

	/**
	 * On a wide stage the progress page shows the weather icon of its location; once the location
	 * id is cleared (a home whose info is not cached yet) the icon stays hidden through the next
	 * layout.
	 */
	@Test
	public void progressPageKeepsTheWeatherIconHiddenWithoutALocation() throws Exception {
		t = new YoglTestSupport();
		t.createStage();
		TextureAtlasLoadTask ui = t.onGl(() -> new TextureAtlasLoadTask(t.renderer, "ui/phone/ui"));
		t.run(ui);
		ProgressWaitPage page = t.onGl(() -> {
			YoSession.getCurrent().uiAtlas = ui.getAtlas();
			t.renderer.stage.getFontManager().init(ui.getAtlas());
			UiManager uiManager = t.renderer.stage.getUiManager();
			uiManager.rootContainer = new RootContainer(uiManager);
			// HEIGHT is passed as the width and WIDTH as the height, turning the test stage
			// sideways so the page lays out for a wide screen.
			t.renderer.onSurfaceChanged(null, YoglTestSupport.HEIGHT, YoglTestSupport.WIDTH);
			WaitScreen screen = new WaitScreen();
			screen.setLocationManager(t.momentModel.location.getManager());
			screen.mediumFontStyle = uiManager.rootContainer.getMediumFontStyle();
			screen.temperatureFontStyle = uiManager.rootContainer.getMediumFontStyle();
			t.renderer.stage.addChild(screen);
			// The page is shown first and the location id is given afterwards, so the id arrives
			// on a page that is already on the stage.
			screen.setPage(screen.requestProgressPage());
			screen.getProgressPage().setLocationId(t.momentModel.location.getId());
			return screen.getProgressPage();
		});
		t.frames(2);
		// Child 1 of the page is the weather container; inside it, child 1 is the icon checked
		// below.
		DisplayObjectContainer weather = t.onGl(() -> (DisplayObjectContainer) page.getChildAt(1));
		assertTrue(t.onGl(() -> weather.isVisible() && weather.getChildAt(1).isVisible()));

		t.onGl(() -> {
			// A null id stands for a location whose info is not available yet; two frames then run
			// a fresh layout, which must not show the icon again.
			page.setLocationId(null);
			return null;
		});
		t.frames(2);
		assertFalse(t.onGl(() -> weather.getChildAt(1).isVisible()));
	}
}
