/*
 * Opens the radar with a null network id and checks that an "Error" toast appears, no tile overlay
 * is added and the bottom section stays hidden; start is used rather than open, whose wait for a
 * visible bottom section would never end here.
 */
package yo.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import yo.app.R;

public class RadarTokenErrorTest extends RadarTestSupport {
    @Test
    public void aRefusedTokenShowsTheError() throws Exception {
        // without the network id the radar server gives no token
        start(radarIntent().putExtra("extra_network_id", (String) null));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertTrue(map.getTileOverlays().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_section).getVisibility());
    }
}
