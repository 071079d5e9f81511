/*
 * Builds and configures the wallpaper's YoStage from the engine's moment model, renderer and
 * sound, using the controller's tilt sensor for parallax. It keeps the landscape's horizontal pan
 * matched to the engine's home offset, or to the centre when the centered setting is on.
 */
package yo.wallpaper.view2;

import rs.lib.ScreenInfo;
import yo.host.controller.YoStageController;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.settings.WallpaperSettings;

public class WallpaperStageRenderer extends YoStageController {
	private Wallpaper.Engine engine;
	
	public WallpaperStageRenderer(Wallpaper.Engine engine) {
		this.engine = engine;
	}

	@Override
	protected YoStage createStage() {
		YoStage stage = new YoStage(
				engine.getModel().getMomentModel(), 
				engine.getViewHolder().getStage().renderer, 
				engine.getSound());
		stage.name = "YoStage Wallpaper";
        stage.getModel().name = "YoStage Wallpaper";
        stage.getModel().clipDir = "clip";
        stage.getStageModel().appRole = 4;
		// Parallax starts off on TV screens; onStageReady later sets it from the user setting.
		stage.setParallaxEnabled(!ScreenInfo.isTv);
		setParallaxProvider(engine.getController().getTiltSensor());
        this.stage = stage;
        return stage;
	}
	
	@Override
	protected void onLandscapeChanged() {
		// A new landscape takes the engine's current home offset as its pan.
		setLandscapePan(engine.getHomeOffset());
	}

	public void setLandscapePan(float pan) {
        if (stage == null) {
            return;
        }
        Landscape landscape = stage.getLandscape();
        if (landscape == null) {
            return;
        }
		// The centered setting overrides any pan with 0.5.
		if (WallpaperSettings.isCentered()) pan = 0.5f;
        // Pan is applied only to an initialised landscape, but a render is still requested; a
        // missing stage or landscape returns before that.
        if (landscape.isInitialised()) {
            landscape.setXPanRatio(pan);
        }
		engine.requestRender();
	}

	@Override
	protected void onStageReady() {
		stage.setParallaxEnabled(WallpaperSettings.isParallaxEnabled());
	}
}
