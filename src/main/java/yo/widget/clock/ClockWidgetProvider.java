/*
 * Widget provider for id 5, the clock widget.
 */
package yo.widget.clock;

import yo.widget.WidgetProvider;

public class ClockWidgetProvider extends WidgetProvider {

	public ClockWidgetProvider() {
		super(5);
	}
}
