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
	private Stage displayInfo;
	private WallpaperController engine;
	
	private EventListener sizeListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			applySize();
		}
	};
	private WaitScreenController surfaceRenderer;
	
	public WallpaperSizeSynchronizer(WallpaperController engine) {
		this.engine = engine;
	}
	
	/**
	 * Does nothing unless attach has run. The surface renderer is stopped and dropped.
	 */
	public void detach() {
		if (this.displayInfo == null) return;
		this.displayInfo.onResize.remove(this.sizeListener);
		if (this.surfaceRenderer != null) {
			this.surfaceRenderer.stop();
			this.surfaceRenderer = null;
		}
	}
	
	/**
	 * The view holder and view controller must exist. The controller is initialized before the
	 * resize listener is added, and the initial size is applied immediately.
	 */
	public void attach() {
		WallpaperScreenHolder holder = this.engine.getWallpaper().getViewHolder();
		this.displayInfo = holder.getDisplayInfo();
		holder.viewController.initialize();
		this.displayInfo.onResize.add(this.sizeListener);
		applySize();
	}
	
	/**
	 * Sizes the controller in pixels, then applies the layout.
	 */
	private void applySize() {
		WallpaperViewController vc = this.engine.getWallpaper().getViewHolder().viewController;
		vc.setSize(this.displayInfo.getWidth(), this.displayInfo.getHeight());
		vc.apply();
	}

	public void setSurfaceRenderer(WaitScreenController surfaceRenderer) {
		this.surfaceRenderer = surfaceRenderer;
	}

	public WaitScreenController getSurfaceRenderer() {
		return this.surfaceRenderer;
	}

}
