/*
 * Configuration screen for provider id 6, the small clock widget. It enables the hour-format
 * setting, and the font section only above API 16.
 */
package yo.widget.clock;

import android.os.Build;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetFlags;

public class ClockSmallWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public ClockSmallWidgetConfigurationActivity() {
		super(6);
        WidgetFlags flags = new WidgetFlags();
        flags.hourFormat = true;
        flags.showFontSection = Build.VERSION.SDK_INT > 16;
        setSettings(flags);
    }
}
