package yo.lib.skyeraser.ui.erase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import yo.lib.R;
import yo.lib.YoSession;
import yo.lib.skyeraser.SkyEraserTestSupport;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.yogl.stage.landscape.LandscapeManifest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PropertiesFragmentTest {

    @Test
    public void emptyNameIsRefusedAndTheFieldsAreSavedWithTheLandscape() throws Exception {
        SkyEraserTestSupport t = new SkyEraserTestSupport();
        SkyEraserActivity activity = t.startNewPhoto();
        t.waitForScreen(RotateFragment.class);
        // the step the crop screen completes
        activity.onOrientationChanged(1);
        View screen = t.waitForScreen(PropertiesFragment.class).getView();
        EditText name = (EditText) screen.findViewById(R.id.landscape_name);

        t.click(screen, R.id.button);
        assertNotNull(name.getError());
        assertFalse(activity.isFinishing());

        name.setText("My garden");
        ((EditText) screen.findViewById(R.id.author)).setText("  Ann ");
        ((EditText) screen.findViewById(R.id.description)).setText("Morning");
        t.click(screen, R.id.button);
        SkyEraserTestSupport.waitFor(activity::isFinishing);

        // the fields in the saved file (the save's way back to the main screen: SkyEraserMainScreenTest)
        try (ZipFile zip = new ZipFile(new File(YoSession.getLandscapePath(), "My garden.yla"));
             InputStream in = zip.getInputStream(zip.getEntry("landscape.ywlj"))) {
            LandscapeManifest manifest = LandscapeManifest.loadJson(null, in);
            assertEquals("My garden", manifest.getName());
            assertEquals("Ann", manifest.getPhotoAuthor());
            assertEquals("Morning", manifest.getDescription());
        }
    }
}
