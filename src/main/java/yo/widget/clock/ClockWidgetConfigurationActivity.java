/*
 * Configuration screen for provider id 5, the clock widget. It enables the hour-format setting,
 * and the font section only above API 16.
 */
package yo.widget.clock;

import android.os.Build;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetFlags;

public class ClockWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public ClockWidgetConfigurationActivity() {
		super(5);
        WidgetFlags flags = new WidgetFlags();
        flags.hourFormat = true;
        flags.showFontSection = Build.VERSION.SDK_INT > 16;
        setSettings(flags);
    }

}
