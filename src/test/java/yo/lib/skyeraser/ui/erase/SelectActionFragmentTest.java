/*
 * Writes a landscape zip by hand, containing a manifest, the test photo and a mask whose top half
 * is red. It opens that file in the eraser and checks that the activity loads it as an editable
 * landscape with no source uri, with the mask read into its full bitmap. It then checks that the
 * properties entry of the action list leads to a properties screen filled with the saved name.
 */
package yo.lib.skyeraser.ui.erase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import yo.lib.R;
import yo.lib.YoSession;
import yo.lib.skyeraser.SkyEraserTestSupport;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.PhotoData;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectActionFragmentTest {

    /**
     * A landscape file as the eraser saves it: manifest, photo and a mask with the top half
     * erased.
     */
    private static File writeLandscape() throws Exception {
        File dir = new File(YoSession.getLandscapePath());
        // The landscape folder is created if it is missing, so that the zip can be written into
        // it.
        dir.mkdirs();
        File file = new File(dir, "Hill.yla");
        Bitmap mask = Bitmap.createBitmap(SkyEraserTestSupport.W, SkyEraserTestSupport.H, Bitmap.Config.ARGB_8888);
        // Rows 0..23 become red. Rows 24..47 keep the transparent zero pixels that createBitmap
        // starts with.
        for (int y = 0; y < SkyEraserTestSupport.H / 2; y++) {
            for (int x = 0; x < SkyEraserTestSupport.W; x++) mask.setPixel(x, y, Color.RED);
        }
        // The bytes of the png that makePhoto writes are copied unchanged into the photo entry.
        File photo = new File(SkyEraserTestSupport.makePhoto().getPath());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("landscape.ywlj"));
            // The manifest's horizonLevel of 24 is the first unmasked row.
            zip.write("{\"name\":\"Hill\",\"type\":\"picture\",\"wantSky\":true,\"horizonLevel\":24}".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("photo.jpg"));
            zip.write(java.nio.file.Files.readAllBytes(photo.toPath()));
            zip.putNextEntry(new ZipEntry("mask.png"));
            // The mask is compressed straight into the zip stream. closeEntry ends the last entry,
            // and closing the stream finishes the archive.
            mask.compress(Bitmap.CompressFormat.PNG, 100, zip);
            zip.closeEntry();
        }
        return file;
    }

    @Test
    public void savedLandscapeOpensWithItsMaskAndItsProperties() throws Exception {
        SkyEraserTestSupport t = new SkyEraserTestSupport();
        File file = writeLandscape();
        SkyEraserActivity activity = t.start("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity", Uri.fromFile(file));
        t.waitForScreen(SelectActionFragment.class);
        // The full bitmap loads after the first screen is shown, so the test polls for it.
        SkyEraserTestSupport.waitFor(() -> activity.getPhotoData() != null && activity.getPhotoData().fullBitmap != null);
        PhotoData data = activity.getPhotoData();
        assertTrue(!data.hasSourceUri() && data.isEditable());
        assertEquals(file.getAbsolutePath(), data.landscapeInfo.getLocalPath());
        // The full bitmap holds the mask here: (10, 5) is in the red top half, and (10, 40) is
        // transparent.
        assertEquals(Color.RED, data.fullBitmap.getPixel(10, 5));
        assertEquals(0, Color.alpha(data.fullBitmap.getPixel(10, 40)));

        SelectActionFragment.ActionsPreferenceFragment actions = null;
        // The action list is a nested preference fragment outside the eraser's container, so top()
        // would skip it; the test searches the manager's list instead, and the last match wins.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SelectActionFragment.ActionsPreferenceFragment) actions = (SelectActionFragment.ActionsPreferenceFragment) f;
        }
        // The preference click is made directly on the preference, which opens the properties
        // screen without a view tap.
        actions.onPreferenceTreeClick(actions.findPreference("key_props"));
        EditText name = (EditText) t.waitForScreen(PropertiesFragment.class).getView().findViewById(R.id.landscape_name);
        // The name field shows the name stored in the manifest, "Hill".
        assertEquals("Hill", name.getText().toString());
    }
}
