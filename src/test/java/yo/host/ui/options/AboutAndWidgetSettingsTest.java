/*
 * Drives the About and Widgets screens on ScreensTestSupport's host under Robolectric. It checks
 * the About page's HTML and title, then checks that the Widgets screen opens a colour picker and
 * that a colour given to its callback ends up in the host model's widget config.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import yo.app.R;
import yo.host.ui.ScreensTestSupport;

/**
 * The About screen shows the about page with the app's version; the Widgets screen shows the
 * widget configuration, opens the colour picker and keeps the colour picked for the widgets.
 */
public class AboutAndWidgetSettingsTest extends ScreensTestSupport {

    @Test
    public void aboutPageAndWidgetColour() throws Exception {
        // leaving the Widgets screen while the app still loads (first: the host loads once a JVM)
        writeOptions(new JSONObject());
        // Built directly with Robolectric rather than through open, and taken straight through to
        // stop; this run only has to finish without throwing before the normal load.
        Robolectric.buildActivity(WidgetSettingsActivity.class, new Intent(host, WidgetSettingsActivity.class)).create().start().resume().pause().stop();
        loadWithHome();
        AboutActivity about = open(AboutActivity.class, new Intent(host, AboutActivity.class)).get();
        WebView page = about.findViewById(R.id.web_content);
        // The shadow records the last loadDataWithBaseURL call on the WebView, so its data is the
        // HTML the About screen loaded.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Version 1.0"));
        assertEquals("About", about.getTitle().toString());

        ActivityController<WidgetSettingsActivity> controller = open(WidgetSettingsActivity.class, new Intent(host, WidgetSettingsActivity.class));
        WidgetSettingsActivity widgets = controller.get();
        assertEquals("Widgets", widgets.getTitle().toString());
        widgets.findViewById(R.id.text_color).performClick();
        waitUntil(() -> true);
        // The click must have added the picker as a fragment tagged color-picker-dialog.
        assertTrue(widgets.getFragmentManager().findFragmentByTag("color-picker-dialog") instanceof ColorPickerDialog);

        // Calls the picker's callback directly, as the dialog would, with the text colour button's
        // id and an opaque ARGB colour.
        widgets.onColorSelected(R.id.text_color, 0xFF336699);
        controller.pause().stop();
        // Checked after pause and stop, the colour is read from the host model rather than from
        // the screen.
        assertEquals(0xFF336699, host.getModel().getWidgetConfig().textColor);
    }
}
