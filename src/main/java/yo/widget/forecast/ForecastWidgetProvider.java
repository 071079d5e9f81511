/*
 * Widget provider for the forecast widget that passes 3 to the shared base provider.
 */
package yo.widget.forecast;

import yo.widget.WidgetProvider;

public class ForecastWidgetProvider extends WidgetProvider {
    public ForecastWidgetProvider() {
        super(3);
    }
}
