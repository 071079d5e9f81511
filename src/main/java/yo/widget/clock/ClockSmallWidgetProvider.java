/*
 * Widget provider for id 6, the small clock widget.
 */
package yo.widget.clock;

import yo.widget.WidgetProvider;

public class ClockSmallWidgetProvider extends WidgetProvider {

	public ClockSmallWidgetProvider() {
		super(6);
	}
}
