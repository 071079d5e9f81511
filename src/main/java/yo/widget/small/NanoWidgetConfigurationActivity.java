/*
 * Configuration screen built with id 2; like the mini one, it shows the font section only above
 * API level 16.
 */
package yo.widget.small;

import android.os.Build;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetFlags;

public class NanoWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public NanoWidgetConfigurationActivity() {
        super(2);
        WidgetFlags widgetFlags = new WidgetFlags();
        widgetFlags.showFontSection = Build.VERSION.SDK_INT > 16;
        setSettings(widgetFlags);
    }
}
