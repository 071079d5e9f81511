/*
 * Opens the radar for the default home and checks the camera target, the single marker at the home
 * and the rain and snow legend titles. It then reopens the radar for a place in the US region with
 * api 0 and checks the camera and the marker again.
 */
package yo.radar;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import yo.app.R;
import yo.radar.tile.coord.MapUrls;

public class RadarOpensTest extends RadarTestSupport {
    @Test
    public void opensAtTheLocationWithItsMarkerAndTheLegend() throws Exception {
        open();
        LatLng location = new LatLng(home.lat, home.lon);
        assertEquals(location, map.getCameraPosition().target);
        assertEquals(1, map.getMarkers().size());
        assertEquals(location, map.getMarkers().get(0).getPosition());
        View legend = activity.findViewById(R.id.control_bar_legend);
        assertEquals(View.VISIBLE, legend.getVisibility());
        assertEquals("Rain", ((TextView) legend.findViewById(R.id.left_legend_title)).getText().toString());
        assertEquals("Snow", ((TextView) legend.findViewById(R.id.right_legend_title)).getText().toString());

        // a US place on the NWS layer (the map not laid out yet when its frames are made)
        open(radarIntent("5128581", MapUrls.RadarRegion.UNITED_STATES, 0));
        // radarIntent replaced home, so the expected position is rebuilt from the new place.
        location = new LatLng(home.lat, home.lon);
        assertEquals(location, map.getCameraPosition().target);
        assertEquals(location, map.getMarkers().get(0).getPosition());
    }
}
