/*
 * Opens the landscape organizer on a built-in landscape, expands the speed dial and checks both
 * routes into the sky eraser. The gallery route starts an ACTION_GET_CONTENT pick; the content URI
 * handed back must start SkyEraserActivity with the open-new-photo action and that URI. The camera
 * route starts ACTION_IMAGE_CAPTURE with an output URI from the app's file provider. A result with
 * no data must start the eraser on that same output URI, with param_remove_source set.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.leinardi.android.speeddial.SpeedDialView;

import org.junit.Test;

import yo.app.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.yogl.landscape.LandscapeIds;

/**
 * "Add" (the speed-dial button) offers the camera and the gallery; the photo taken or picked goes
 * to the sky eraser.
 */
public class OrganizerAddTest extends OrganizerTestSupport {

    @Test
    public void handsCameraAndGalleryPhotosToTheSkyEraser() throws Exception {
        loadWithLandscapes();
        shadowOf(host).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LandscapeOrganizerActivity activity = openOrganizer(LandscapeIds.VALLEY, false);

        SpeedDialView speedDial = activity.findViewById(R.id.speedDial);
        speedDial.getMainFab().performClick();
        waitUntil(() -> true);
        View gallery = activity.findViewById(R.id.device_gallery);
        View camera = activity.findViewById(R.id.camera);
        assertTrue(gallery.getVisibility() == View.VISIBLE && camera.getVisibility() == View.VISIBLE);

        gallery.performClick();
        waitUntil(() -> true);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The URI is arbitrary; the test only needs it back unchanged on the eraser intent.
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        waitUntil(() -> true);
        Intent eraser = shadowOf(activity).getNextStartedActivity();
        assertEquals(SkyEraserActivity.class.getName(), eraser.getComponent().getClassName());
        assertEquals("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO", eraser.getAction());
        assertEquals(photo, eraser.getData());

        speedDial.getMainFab().performClick();
        waitUntil(() -> true);
        activity.findViewById(R.id.camera).performClick();
        waitUntil(() -> true);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("yo.app.fileprovider", output.getAuthority());
        // The result carries no data, so the organizer must use the output URI it chose itself,
        // not anything in the result.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        waitUntil(() -> true);
        eraser = shadowOf(activity).getNextStartedActivity();
        assertEquals(output, eraser.getData());
        // false is the default, so this passes only if the extra is present and true.
        assertTrue(eraser.getBooleanExtra("param_remove_source", false));
    }
}
