/*
 * Keeps the view controller sized to the stage. attach takes the stage from the wallpaper's view
 * holder, initializes the view controller, subscribes to stage resizes and applies the size once.
 * Each later resize copies the stage size into the view controller and applies it. detach
 * unsubscribes and stops any wait screen controller stored through the setter.
 */
package yo.wallpaper.view2;

import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.host.controller.WaitScreenController;
import yo.wallpaper.WallpaperController;

/**
 * Keeps the view controller sized to the display.
 */
public class WallpaperSizeSynchronizer {
	private Stage stage;
	private WallpaperController controller;
	
	private EventListener sizeListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			applySize();
		}
	};
	private WaitScreenController waitScreenController;
	
	public WallpaperSizeSynchronizer(WallpaperController controller) {
		this.controller = controller;
	}
	
	/**
	 * Does nothing unless attach has run. The wait screen controller is stopped and dropped.
	 */
	public void detach() {
		if (this.stage == null) return;
		this.stage.onResize.remove(this.sizeListener);
		if (this.waitScreenController != null) {
			this.waitScreenController.stop();
			this.waitScreenController = null;
		}
	}
	
	public void attach() {
		WallpaperScreenHolder holder = this.controller.getWallpaper().getViewHolder();
		this.stage = holder.getStage();
		// The controller is initialized before the resize listener is added and before the first
		// size is applied.
		holder.viewController.initialize();
		this.stage.onResize.add(this.sizeListener);
		applySize();
	}
	
	private void applySize() {
		// The controller is looked up from the holder on each call rather than cached.
		WallpaperViewController vc = this.controller.getWallpaper().getViewHolder().viewController;
		vc.setSize(this.stage.getWidth(), this.stage.getHeight());
		vc.apply();
	}

	public void setWaitScreenController(WaitScreenController waitScreenController) {
		this.waitScreenController = waitScreenController;
	}

	public WaitScreenController getWaitScreenController() {
		return this.waitScreenController;
	}

}
