/*
 * Widget provider that passes 2 to WidgetProvider, matching NanoWidgetConfigurationActivity.
 */
package yo.widget.small;

import yo.widget.WidgetProvider;

public class NanoWidgetProvider extends WidgetProvider {
	public NanoWidgetProvider() {
		super(2);
	}
}
