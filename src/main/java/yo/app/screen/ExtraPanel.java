package yo.app.screen;

import yo.app.App;
import yo.app.widget.WidgetContainer;

/**
 * The extra widgets over the landscape (holiday badge, egg hunt, world cup ball): activated once the screen
 * is built.
 */
public class ExtraPanel {
	private App app;

	public ExtraPanel(App app) {
		this.app = app;
	}

	public void init() {
		WidgetContainer widgets = app.getView().screen.getWidgetContainer();
		widgets.updateWidgets();
		widgets.applyLayout(false);
	}

	public void dispose() {
		app = null;
	}
}
