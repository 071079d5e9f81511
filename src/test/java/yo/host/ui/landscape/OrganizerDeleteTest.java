/*
 * Deletes the user landscape named My garden through action mode, accepting the confirmation
 * dialog. It then waits until the user group is empty and checks that the user's file is gone
 * while the native group still holds two landscapes.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import yo.app.R;
import yo.lib.yogl.landscape.LandscapeIds;

/**
 * A landscape of the user's own is deleted in action mode, after the confirmation.
 */
public class OrganizerDeleteTest extends OrganizerTestSupport {

    @Test
    public void deletesAUserLandscape() throws Exception {
        loadWithLandscapes();
        LandscapeOrganizerActivity activity = openOrganizer(LandscapeIds.VALLEY, false);

        actionModeItem(activity, item(activity, "user", "My garden"), R.id.organizer_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The deletion is awaited on the adapter count, so the file check after it runs only once
        // the list has changed.
        waitUntil(() -> group(activity, "user").getAdapter().getItemCount() == 0);
        assertFalse(userFile.exists());
        // the native ones stay: the valley and the Mediterranean
        assertEquals(2, group(activity, "native").getAdapter().getItemCount());
    }
}
