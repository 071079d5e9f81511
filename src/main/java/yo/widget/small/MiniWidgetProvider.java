/*
 * Widget provider that passes 1 to WidgetProvider, matching MiniWidgetConfigurationActivity.
 */
package yo.widget.small;

import yo.widget.WidgetProvider;

public class MiniWidgetProvider extends WidgetProvider {
	public MiniWidgetProvider() {
		super(1);
	}
}
