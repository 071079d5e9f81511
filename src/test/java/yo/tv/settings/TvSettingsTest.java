/*
 * Walks the TV settings through their guided steps by visible text and checks what reaches
 * options.json. click waits for an action of the current step and clicks it, and back pops a step
 * the way TvSettingsActivity does. action and find look the text up in the current step's views,
 * and read loads the file. After units, volume and both weather providers are changed, the file
 * and the root step's Sound line are checked. Then the volume is set to 30%, and the reopened step
 * must tick 30% and not 40%.
 */
package yo.tv.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v17.leanback.app.GuidedStepFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import localserver.LocalServer;
import yo.tv.TvTestSupport;

/**
 * The TV settings steps: the unit system, the current weather and forecast providers and the sound volume are
 * changed there and saved to options.json; the root step shows the new values.
 */
public class TvSettingsTest extends TvTestSupport {
    private TvSettingsActivity settings;

    @Test
    public void unitsWeatherProvidersAndVolumeAreChangedAndSaved() throws Exception {
        setHome(LocalServer.getPlaces().get(0));
        // Only the settings activity is started; TvActivity is not launched, so finish has nothing
        // to tear down.
        settings = Robolectric.buildActivity(TvSettingsActivity.class).setup().get();

        click("Units");
        click("Imperial");
        back();
        click("Sound");
        click("70%");
        back();
        click("Weather");
        click("Current weather");
        click("met.no");
        back();
        click("Weather forecast");
        click("Open Weather Map");
        back();
        back();

        File file = new File(host.getFilesDir(), "options.json");
        // Saving is not done at once, so the file is polled until two of the new values show; read
        // gives an empty string until the file can be read.
        waitUntil(() -> read(file).contains("owm") && read(file).contains("imperial"));
        JSONObject options = new JSONObject(read(file));
        assertEquals("imperial", options.getString("units"));
        // 0.7 comes from the 70% action; it is compared with a tolerance since JSON holds it as a
        // double.
        assertEquals(0.7, options.getJSONObject("sound").getDouble("volume"), 1e-6);
        // The met.no action is stored under the id yrno.
        assertEquals("yrno", options.getJSONObject("weather").getString("currentProviderId"));
        assertEquals("owm", options.getJSONObject("weather").getString("forecastProviderId"));
        // The root step's Sound action shows its value on a second line, which find matches as the
        // whole text.
        assertNotNull(action("Sound\n70%"));

        // opened again, the step ticks the stored volume alone (0.3f * 100 is 30.000002)
        click("Sound");
        click("30%");
        back();
        click("Sound");
        waitUntil(() -> action("30%") != null);
        assertTrue(((CheckedTextView) action("30%")).isChecked());
        assertFalse(((CheckedTextView) action("40%")).isChecked());
    }

    /**
     * Back as TvSettingsActivity handles it; Robolectric's Activity.onBackPressed finishes the activity instead of
     * popping the steps, so the platform's pop is played here.
     */
    private void back() {
        // The current step is asked first; if it consumes back itself, the back stack is left
        // alone.
        GuidedStepFragment step = GuidedStepFragment.getCurrentGuidedStepFragment(settings.getFragmentManager());
        if (!(step instanceof BackPressFragment && ((BackPressFragment) step).consumeBackPress())) {
            settings.getFragmentManager().popBackStackImmediate();
        }
        waitUntil(() -> true);
    }

    private void click(String title) {
        // Steps appear asynchronously, so the action is waited for before it is looked up again
        // and clicked.
        waitUntil(() -> action(title) != null);
        action(title).performClick();
        waitUntil(() -> true);
    }

    /**
     * The action of the current step whose title (its first line) or whole text is the given one.
     */
    private View action(String text) {
        GuidedStepFragment step = GuidedStepFragment.getCurrentGuidedStepFragment(settings.getFragmentManager());
        // Null while no step is current or its view is not created yet, which keeps the waits
        // polling.
        return step == null || step.getView() == null ? null : find(step.getView(), text);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView) {
            String s = ((TextView) view).getText().toString();
            // E.g. the text Sound\n70% is found both by Sound, its first line, and by Sound\n70%,
            // its whole text.
            return s.equals(text) || s.split("\n")[0].equals(text) ? view : null;
        }
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Any failure, such as the file not yet written, gives an empty string, so the contains checks
     * stay false and the waits go on.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
