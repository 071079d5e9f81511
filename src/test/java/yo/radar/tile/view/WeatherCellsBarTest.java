/*
 * Checks that WeatherCellsBar handles setWeatherCells(null). Measured at an exact 400 px width
 * with an unspecified height and laid out at its measured height, it keeps the 400 px width and
 * has no child views.
 */
package yo.radar.tile.view;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The radar's weather icons bar with no cells: RadarFragment.applyWeatherCells passes null when
 * prepareWeatherCells could not build them.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherCellsBarTest {

    @Test
    public void withoutCellsTheBarStillMeasuresEmpty() {
        WeatherCellsBar bar = new WeatherCellsBar(RuntimeEnvironment.getApplication(), null);
        bar.setWeatherCells(null);
        // UNSPECIFIED leaves the height to the bar, and layout below uses whatever it measured.
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, 400, bar.getMeasuredHeight());
        assertEquals(400, bar.getMeasuredWidth());
        assertEquals(0, bar.getChildCount());
    }
}
