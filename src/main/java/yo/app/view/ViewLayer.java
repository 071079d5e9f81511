/*
 * Keeps the stage told where the HUD's main view ends, updating after every layout of the
 * landscape screen. init() needs app.getView().screen to exist already.
 */
package yo.app.view;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.App;
import yo.app.alarm.LandscapeScreen;

/**
 * Tells the landscape how far down the HUD panel covers it (YoStage.setHudDisclosureY), after each layout
 * of the screen.
 */
public class ViewLayer {
	private App app;
	private LandscapeScreen screen;
	/**
	 * Held in a field so that dispose() removes the same instance.
	 */
	private final EventListener layoutListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			update();
		}
	};

	public ViewLayer(App app) {
		this.app = app;
	}

	public void init() {
		screen = app.getView().screen;
		screen.getOnAfterLayout().addListener(layoutListener);
		update();
	}

	public void dispose() {
		if (screen != null) screen.getOnAfterLayout().removeListener(layoutListener);
		screen = null;
	}

	private void update() {
		// For example, a main view at y -30 with height 20 gives -10, which the clamp below turns
		// into 0. The float is truncated to int first.
		float y = screen.getMainView().getY() + screen.getMainView().getHeight();
		screen.yoStage.setHudDisclosureY(Math.max(0, (int) y));
	}
}
