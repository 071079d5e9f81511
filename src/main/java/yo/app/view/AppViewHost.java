/*
 * Owns the surface view and the landscape screen of one App. It builds the screen onto the
 * surface's stage, and dispose() tears both down, screen first.
 */
package yo.app.view;

import rs.lib.display.SceneRenderer;
import rs.lib.display.Stage;

import yo.app.App;
import yo.app.alarm.LandscapeScreen;
import yo.app.stage.AppSurfaceView;
import yo.lib.yogl.ui.screen.wait.WaitScreen;

/**
 * The views of one App: the GL surface, its stage with the wait screen, and the landscape screen with the HUD.
 */
public class AppViewHost {
	private final App app;
	public AppSurfaceView surfaceView;
	public WaitScreen waitScreen;
	public LandscapeScreen screen;

	public AppViewHost(App app) {
		this.app = app;
	}

	public Stage getStage() {
		// getStage() tolerates a missing surface and returns null, while getRenderer()
		// dereferences surfaceView directly and requires it to be set.
		if (surfaceView == null) return null;
		return surfaceView.renderer.stage;
	}

	public SceneRenderer getRenderer() {
		return surfaceView.renderer;
	}

	/**
	 * GL thread, after the preload: the landscape screen goes under the wait screen.
	 */
	public void createStageView() {
		// The role value alone picks TvScreen over LandscapeScreen, and both are stored in the
		// same field.
		screen = app.getRole() == 3 ? new yo.tv.searchorb.TvScreen(app) : new LandscapeScreen(app);
		screen.name = "landscapeScreen";
		// Index 0 puts the screen beneath every child already on the stage, which includes the
		// wait screen.
		getStage().addChildAt(screen, 0);
	}

	public void dispose() {
		if (screen != null) {
			screen.dispose();
			screen = null;
		}
		if (surfaceView != null) {
			surfaceView.dispose();
			surfaceView = null;
		}
	}
}
