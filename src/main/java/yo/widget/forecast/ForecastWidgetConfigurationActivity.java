/*
 * Configuration activity that passes 3 to its base class and starts from default widget flags with
 * the controls shown.
 */
package yo.widget.forecast;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetFlags;

public class ForecastWidgetConfigurationActivity extends WidgetConfigurationActivity {

    public ForecastWidgetConfigurationActivity() {
        super(3);
        WidgetFlags settings = new WidgetFlags();
        settings.showControls = true;
        setSettings(settings);
    }
}
