/*
 * Switches HostConfig to the free edition, sets a seven-day unlock timeout default and makes the
 * home place list a second photo landscape, lake. The organizer must then show the first nearby
 * landscape open and lake locked, and a click on lake must show the unlock dialog while the
 * activity stays open. Lake's lock is then read with unlock times one and eight days old, and
 * again in the unlimited edition, each time through a fresh organizer from lakeLocked. The edition
 * is a static field, so it is saved first and put back at the end.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import rs.lib.time.TimeUtils;
import yo.app.R;
import yo.host.build.HostConfig;
import yo.lib.model.server.LandscapeServer;
import yo.lib.yogl.landscape.LandscapeIds;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;
import yo.lib.yogl.stage.landscape.LocalLandscapeInfo;

/**
 * In the free edition a nearby landscape past the first is locked: a click offers the unlock
 * instead of returning it. It opens for the days the remote setting gives after an unlock, and in
 * the unlimited edition (the one this build's Host sets).
 */
public class OrganizerLockTest extends OrganizerTestSupport {

    @Test
    public void staysLockedUnlessUnlockedInTimeOrPaid() throws Exception {
        loadWithLandscapes();
        HostConfig.Edition edition = HostConfig.edition;
        HostConfig.edition = HostConfig.Edition.FREE;
        // These are only defaults, so the timeout seen is 7 days unless a fetched value takes its
        // place.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("landscape_unlock_timeout_days", 7L));
        // the place announces a second photo landscape
        JSONObject node = new JSONObject().put("id", place.id).put("name", place.name)
                .put("latitude", "" + place.lat).put("longitude", "" + place.lon).put("e_time_zone", place.timeZone)
                .put("landscapes", new JSONObject().put("l", new JSONArray()
                        .put(new JSONObject().put("id", place.landscapeId).put("name", place.landscapeName))
                        .put(new JSONObject().put("id", "lake").put("name", "Lake"))));
        // The place's server info reads the node as the server would send it, with the place's own
        // landscape first and lake second; being second is what puts lake past the first and so
        // locks it.
        homeInfo.getServerInfo().readServerNode(node);

        LandscapeOrganizerActivity activity = openOrganizer(LandscapeIds.VALLEY, false);
        assertFalse(shown(item(activity, "near", place.landscapeName), R.id.organizer_item_locked));
        assertTrue(shown(item(activity, "near", "Lake"), R.id.organizer_item_locked));
        item(activity, "near", "Lake").performClick();
        waitUntil(() -> true);
        Dialog unlock = ShadowDialog.getLatestDialog();
        assertTrue(unlock.isShowing());
        // The activity is not finishing, so the click did not return lake to the caller.
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();

        // unlocked a day ago: open; eight days ago: locked again
        String lakeId = LandscapeServer.resolvePhotoLandscapeUrl("lake");
        // A local info under lake's resolved URL is put into the shared collection so that its
        // unlock time can be set.
        LandscapeInfo info = new LandscapeInfo(lakeId);
        LocalLandscapeInfo local = new LocalLandscapeInfo(lakeId);
        info.setLocalInfo(local);
        LandscapeInfoCollection.geti().put(info);
        local.setUnlockTimestamp(TimeUtils.getNowGmt() - TimeUnit.DAYS.toMillis(1));
        // With the seven-day timeout, one day ago is within the window, so lake is open; eight
        // days ago is past it, so lake is locked.
        assertFalse(lakeLocked());
        local.setUnlockTimestamp(TimeUtils.getNowGmt() - TimeUnit.DAYS.toMillis(8));
        assertTrue(lakeLocked());

        // The eight-day-old unlock is still set, so only the edition can open lake here.
        HostConfig.edition = HostConfig.Edition.UNLIMITED;
        assertFalse(lakeLocked());
        HostConfig.edition = edition;
    }

    /**
     * Each call opens a new organizer so the lock is read fresh, and destroys it before returning
     * so the next call starts with none open.
     */
    private boolean lakeLocked() {
        LandscapeOrganizerActivity activity = openOrganizer(LandscapeIds.VALLEY, false);
        boolean locked = shown(item(activity, "near", "Lake"), R.id.organizer_item_locked);
        controller.pause().stop().destroy();
        return locked;
    }
}
