/*
 * openPage opens the help dialog, clicks one of its pages and presses that page's Change button.
 * pick then clicks the provider row with the given id in the latest alert dialog. The test picks a
 * current provider from page 0, declines the follow-up question and checks that the forecast
 * provider did not change. Page 1 then sets the forecast provider, and help is opened once more to
 * read the orientation while it is shown and after it is cancelled.
 */
package yo.host.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.widget.Button;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import yo.activity.MainTestSupport;
import yo.app.R;
import yo.lib.model.weather.WeatherManager;

/**
 * The help ("What happened?") as the main screen opens it (MainFragment.waitForWelcome): its pages open
 * the current-weather and forecast provider dialogs, and the providers picked there become the app's;
 * it keeps the phone in portrait only while it is open.
 */
public class HelpControllerTest extends MainTestSupport {

    /**
     * getLatestDialog returns the most recently shown dialog, so each lookup relies on the step
     * before it having shown its dialog.
     */
    private void openPage(int index) {
        fragment.waitForWelcome();
        frame();
        ListView pages = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // performItemClick needs a row view, so one is made from the adapter, with both position
        // and id set to index.
        pages.performItemClick(pages.getAdapter().getView(index, null, pages), index, index);
        frame();
        Button change = ShadowDialog.getLatestDialog().findViewById(R.id.button);
        assertEquals("Change", change.getText().toString());
        change.performClick();
        frame();
    }

    private void pick(String providerId) {
        ListView providers = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
        for (int i = 0; i < providers.getAdapter().getCount(); i++) {
            // Every item is cast to ProviderItem, so this dialog's adapter must hold only
            // ProviderItem objects.
            if (providerId.equals(((yo.host.ui.weather.item.ProviderItem) providers.getAdapter().getItem(i)).id)) {
                providers.performItemClick(providers.getAdapter().getView(i, null, providers), i, i);
                frame();
                return;
            }
        }
        // No row matched, so the test fails and names the missing id.
        throw new AssertionError("no " + providerId);
    }

    @Test
    public void helpPagesOpenTheProviderDialogs() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        launch(null);

        openPage(0);
        ListView providers = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
        // The dialog lists one row more than CURRENT_PROVIDERS holds.
        assertEquals(1 + WeatherManager.CURRENT_PROVIDERS.length, providers.getAdapter().getCount());
        pick("foreca");
        // "Receive Weather Forecast from Foreca as well?" - No
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        frame();
        assertEquals("foreca", WeatherManager.geti().getCurrentProviderId());
        // Declining must leave the forecast provider as anything other than foreca.
        assertTrue(!"foreca".equals(WeatherManager.geti().getForecastProviderId()));
        // help locked the phone in portrait while open, and unlocks it when it closes
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        openPage(1);
        pick("owm");
        assertEquals("owm", WeatherManager.geti().getForecastProviderId());

        // Help is opened again only to read the orientation lock while it is shown and after it is
        // cancelled.
        fragment.waitForWelcome();
        frame();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
        ShadowDialog.getLatestDialog().cancel();
        frame();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
