/*
 * Shows the wallpaper location's title briefly after the location changes. A listener on the
 * location's onChange sets the label text when the formatted title differs, shows and restyles the
 * label, and restarts a DelayTimer of 2000 whose tick hides the label again. Both listeners
 * registered in the constructor are removed in doDispose.
 */
package yo.wallpaper.view2;

import rs.lib.text.cache.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;
import rs.lib.ui.button.LayoutControl;
import rs.lib.ui.button.UiManager;
import rs.lib.flow.LayoutAlgorithm;
import rs.lib.flow.VerticalFlowLayout;
import yo.lib.model.location.Location;

public class LocationTitleView extends LayoutControl {
	private DelayTimer timer;
	private WallpaperViewController controller;
	public TextField titleLabel;
	
	public LocationTitleView(WallpaperViewController controller) {
		super(createLayoutAlgorithm());
		this.controller = controller;

		// The font style comes from the stage UI manager's root container; the text starts empty,
		// so any non-empty first title counts as a change.
		TextField titleLabel = this.titleLabel = new TextField(controller.stage.getUiManager().rootContainer.getFontStyle());
		titleLabel.setText("");
		addChild(titleLabel);

		timer = new DelayTimer(2000, 1);
		timer.onTick.add(this.visibilityListener);
		
		controller.getWallpaper().getModel().getLocation().onChange.add(locationListener);
	}
	
	@Override
	protected void doDispose() {
		controller.getWallpaper().getModel().getLocation().onChange.remove(locationListener);
		timer.onTick.remove(visibilityListener);
		timer.stop();
		timer = null;
	}

	private static LayoutAlgorithm createLayoutAlgorithm() {
		VerticalFlowLayout flow = new VerticalFlowLayout();
		return flow;
	}
	
	/**
	 * Does nothing until the view is on a stage; color and alpha are read from the UI manager's
	 * "color" and "alpha" values.
	 */
	private void updateTitleStyle() {
		if (this.stage == null) {
			return;
		}
		UiManager ui =  this.stage.getUiManager();
		int color = ui.getInt("color");
		float alpha = ui.getFloat("alpha");
		this.titleLabel.setColor(color);
		this.titleLabel.setAlpha(alpha);
	}

	private EventListener locationListener = new EventListener() {
		@Override
		public void onEvent (Event event ) {
			Location location = controller.getWallpaper().getModel().getLocation();
			String id = location.getId();
			// Events arriving after the stage renderer is disposed are ignored.
			if (stage.renderer.isDisposed()) return;

			// A location without info is treated as an error; the message carries both the id and
			// the resolved id.
			if (location.getInfo() == null) {
				throw new RuntimeException("locataion.getInfo() is null, id=" + location.getId() + ", resolvedId=" + location.getResolvedId());
			}
			String title = location.getInfo().formatTitle();
			// An unchanged title leaves the label and timer as they are, but the controller is
			// still invalidated.
			if (!CoreUtil.equalsNullSafe(titleLabel.getText(), title)) {
				titleLabel.setText(title);
				titleLabel.setVisible(true);
				updateTitleStyle();
				invalidate();
				// restart the countdown that hides the title again
				timer.cancel();
				timer.start(); 
			}
			// Invalidating the controller lets its doLayout recenter the title while it is
			// visible.
			controller.invalidate();
		}
	};
	
	private EventListener visibilityListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			titleLabel.setVisible(false);
		}
	};
}
