/*
 * Opens the radar and checks that the weather cells bar holds ten cells and that the last cell has
 * an icon drawable.
 */
package yo.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import yo.app.R;

public class RadarWeatherCellsTest extends RadarTestSupport {
    @Test
    public void theWeatherCellsBarShowsTheForecast() throws Exception {
        open();
        ViewGroup cells = activity.findViewById(R.id.icons);
        // one cell per tenth of the timeline on a phone; cells of past times before the forecast starts stay empty
        assertEquals(10, cells.getChildCount());
        // Only the last cell is checked, since earlier cells may stay empty.
        assertNotNull(((ImageView) cells.getChildAt(9)).getDrawable());
    }
}
