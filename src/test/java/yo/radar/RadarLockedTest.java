/*
 * Switches the edition to FREE before opening the radar, then checks that the buy button is shown
 * with the upgrade text and that the play button is gone.
 */
package yo.radar;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import yo.app.R;
import yo.host.build.HostConfig;

public class RadarLockedTest extends RadarTestSupport {
    @Test
    public void theFreeEditionOffersTheUpgradeInsteadOfPlayback() throws Exception {
        // this build is the unlimited edition (Host sets it); the free one is locked
        HostConfig.edition = HostConfig.Edition.FREE;
        open();
        TextView buy = activity.findViewById(R.id.buy_button);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals("Get Full Version", buy.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.top_button).getVisibility());
    }
}
