/*
 * Checks that tapping a day in the forecast widget selects it. The selected day differs from the
 * others only in the image alpha of its day view, so the test compares those alphas before and
 * after the tap.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import yo.app.R;
import yo.widget.forecast.ForecastWidgetConfigurationActivity;
import yo.widget.forecast.ForecastWidgetProvider;

public class ForecastDayTapTest extends WidgetTestSupport {
    @Test
    public void tappingADaySelectsIt() throws Exception {
        loadWithHome();
        int id = addWidget(ForecastWidgetProvider.class, ForecastWidgetConfigurationActivity.class, R.layout.forecast_widget_layout);
        waitUntil(() -> ((ViewGroup) view(id).findViewById(R.id.forecast_row1)).getChildCount() >= 2);
        // The first day starts selected; its alpha must differ from the second day's, or the swap
        // checked below would prove nothing.
        int selected = alpha(id, 0);
        int other = alpha(id, 1);
        assertNotEquals(selected, other);

        day(id, 1).performClick();
        // After the tap the two alphas trade places: the tapped day takes the selected value and
        // the first day takes the other one.
        waitUntil(() -> alpha(id, 1) == selected);

        assertEquals(other, alpha(id, 0));
    }

    private View day(int id, int index) {
        return ((ViewGroup) view(id).findViewById(R.id.forecast_row1)).getChildAt(index);
    }

    private int alpha(int id, int index) {
        return ((ImageView) day(id, index).findViewById(R.id.day)).getImageAlpha();
    }
}
