/*
 * Configuration screen built with id 1 that shows the font section only above API level 16.
 */
package yo.widget.small;

import android.os.Build;

import yo.widget.WidgetConfigurationActivity;
import yo.widget.WidgetFlags;

public class MiniWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public MiniWidgetConfigurationActivity() {
		super(1);
		WidgetFlags options = new WidgetFlags();
        options.showFontSection = Build.VERSION.SDK_INT > 16;
		setSettings(options);
	}
}
