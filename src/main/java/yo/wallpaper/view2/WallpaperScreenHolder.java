/*
 * Plain holder for one wallpaper's scene renderer, view controller, wait screen and GL engine;
 * getStage reads the stage from the renderer.
 */
package yo.wallpaper.view2;

import rs.lib.display.SceneRenderer;
import rs.lib.display.Stage;
import rs.lib.gl.GLWallpaperService.GLEngine;
import yo.lib.yogl.ui.screen.wait.WaitScreen;

public class WallpaperScreenHolder {

	public SceneRenderer stageHolder;
	public WallpaperViewController viewController;
	public WaitScreen waitScreen;
	public GLEngine glSurface;

	public void dispose() {
		if(viewController != null) {
			viewController.dispose();
			viewController = null;
		}
		// The view controller is disposed before the renderer; stageHolder must be set when
		// dispose runs.
		stageHolder.dispose();
		stageHolder = null;
		waitScreen = null;
	}
	
	public Stage getStage() {
		return stageHolder.stage;
	}
}
