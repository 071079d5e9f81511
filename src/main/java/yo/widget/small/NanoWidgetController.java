/*
 * Controller for the nano widget: it sets the four view ids and also decides from the widget's
 * current height whether the taller layout is used. applyLayoutIds runs in the constructor and
 * before each super.onOptionsChanged, and getLayoutId reads the flag it stored.
 */
package yo.widget.small;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import yo.app.R;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSize;

public class NanoWidgetController extends BaseWidgetController {

    public NanoWidgetController(Context context, WidgetInfo info) {
        super(context, info, "NanoWidgetController");
        applyLayoutIds();
    }

    @Override
    public void onOptionsChanged(Bundle options) {
        applyLayoutIds();
        super.onOptionsChanged(options);
    }

    private void applyLayoutIds() {
        WidgetLayoutIds ids = new WidgetLayoutIds();
        // Height is read only on API level 16 and up; below that useLargeLayout stays false.
        if(Build.VERSION.SDK_INT >= 16) {
            Bundle options = createAppWidgetOptions();
            WidgetSize size = new WidgetSize(options);
            // A non-null getConfig() replaces the size read from the options.
            if(getConfig() != null)size = getConfig();
            Configuration configuration = context.getResources().getConfiguration();
            boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
            // Portrait uses maxHeight, landscape minHeight: with 70 and 50, portrait gets the
            // large layout and landscape the regular one.
            int currentHeight =  isPortrait ? size.maxHeight : size.minHeight;
            // tall enough widgets switch to the larger layout
            ids.useLargeLayout = currentHeight >= 68;
        }
        ids.widgetBackgroundId = R.id.widget_background;
        ids.locationNameId = R.id.location_name;
        ids.temperatureId = R.id.temperature;
        ids.weatherIconId = R.id.weather_icon;
        setLayoutIds(ids);
    }

    @Override
    protected int getLayoutId() {
        boolean isBold = getStyle().boldFont;
        int layoutId = isBold ? R.layout.nano_widget_layout_bold : R.layout.nano_widget_layout;
        // The null check covers calls made before the constructor's applyLayoutIds has run.
        if(getLayoutIds() != null && getLayoutIds().useLargeLayout) {
            layoutId = isBold ? R.layout.nano_widget_layout_58_bold : R.layout.nano_widget_layout_58;
        }
        return layoutId;
    }
}
