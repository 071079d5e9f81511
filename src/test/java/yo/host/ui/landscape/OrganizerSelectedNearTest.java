/*
 * Feeds the home's server info a node whose landscapes list is empty, so the place names no nearby
 * landscapes. It then opens the organizer with the place's photo landscape URL as the selected id.
 * The nearby group must still exist and hold exactly that one item.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import yo.lib.model.server.LandscapeServer;

/**
 * The current landscape is a server (photo) one while the home's place announces no nearby
 * landscapes: the nearby group still shows it.
 */
public class OrganizerSelectedNearTest extends OrganizerTestSupport {

    @Test
    public void showsTheSelectedServerLandscape() throws Exception {
        loadWithLandscapes();
        // The node keeps the place's id, name, coordinates and time zone; only the landscapes list
        // under "l" is empty.
        JSONObject node = new JSONObject().put("id", place.id).put("name", place.name)
                .put("latitude", "" + place.lat).put("longitude", "" + place.lon).put("e_time_zone", place.timeZone)
                .put("landscapes", new JSONObject().put("l", new JSONArray()));
        homeInfo.getServerInfo().readServerNode(node);

        LandscapeOrganizerActivity activity = openOrganizer(LandscapeServer.resolvePhotoLandscapeUrl(place.landscapeId), false);
        RecyclerView near = group(activity, "near");
        assertNotNull(near);
        assertEquals(1, near.getAdapter().getItemCount());
    }
}
