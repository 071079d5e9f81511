/*
 * Sets up the base configuration activity with the value 4 and flags that always show controls and
 * show the font section only above API 16.
 */
package yo.widget.inspector;

import android.os.Build;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetFlags;

public class InspectorWidgetConfigurationActivity extends WidgetConfigurationActivity {

    public InspectorWidgetConfigurationActivity() {
        super(4);
        WidgetFlags settings = new WidgetFlags();
        settings.showControls = true;
        settings.showFontSection = Build.VERSION.SDK_INT > 16;
        setSettings(settings);
    }
}
