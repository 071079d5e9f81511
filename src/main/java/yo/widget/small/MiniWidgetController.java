/*
 * Controller for the mini widget: it sets the four view ids and picks the bold or regular mini
 * layout from the style's boldFont flag.
 */
package yo.widget.small;

import android.content.Context;
import android.os.Bundle;

import yo.app.R;
import yo.widget.WidgetInfo;

public class MiniWidgetController extends BaseWidgetController {

    public MiniWidgetController(Context context, WidgetInfo info) {
        super(context, info, "MiniWidgetController");
        applyLayoutIds();
    }

    @Override
    public void onOptionsChanged(Bundle options) {
        // The ids are set before super.onOptionsChanged, which reloads widgetWidth and calls
        // updateViewsIfIdle.
        applyLayoutIds();
        super.onOptionsChanged(options);
    }

    @Override
    protected int getLayoutId() {
        boolean isBold = getStyle().boldFont;
        int layoutId = isBold ? R.layout.mini_widget_layout_bold : R.layout.mini_widget_layout;
        return layoutId;
    }

    private void applyLayoutIds() {
        WidgetLayoutIds ids = new WidgetLayoutIds();
        ids.widgetBackgroundId = R.id.widget_background;
        ids.locationNameId = R.id.location_name;
        ids.temperatureId = R.id.temperature;
        ids.weatherIconId = R.id.weather_icon;
        setLayoutIds(ids);
    }
}
