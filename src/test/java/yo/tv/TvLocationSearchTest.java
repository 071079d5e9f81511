/*
 * Drives the TV location flow against the local location server. Search in the location picker
 * must launch the search activity with the server url. That activity is built from the same
 * intent, a name is typed, and the matching result is clicked. The returned id and name are read,
 * and the result is handed back to the TV activity, which must switch its location and load
 * weather. A VIEW intent that carries a geoname id is checked next. A second search then confirms
 * the name still comes back once the place is recent.
 */
package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import localserver.LocalServer;
import yo.app.R;
import yo.lib.model.location.Location;

/**
 * The location picker's "Search" opens the TV search; a name typed lists the places the location server finds,
 * and the one picked is shown.
 */
public class TvLocationSearchTest extends TvTestSupport {

    @Test
    public void searchByNameListsResultsAndPickingOneSwitchesTheLocation() throws Exception {
        // Home is the first place the local server lists.
        setHome(LocalServer.getPlaces().get(0));
        launch();
        root.openLocationPicker();
        // The dock is polled until its Search entry exists, because the click below needs it.
        waitUntil(() -> findText(tvActivity.findViewById(R.id.navigation_dock), "Search") != null);
        findText(tvActivity.findViewById(R.id.navigation_dock), "Search").performClick();
        // Robolectric records an activity started for result but does not run it, so the intent is
        // taken from here and the search activity is built by hand below.
        Intent request = shadowOf(tvActivity).getNextStartedActivityForResult().intent;
        assertEquals(TvLocationSearchActivity.class.getName(), request.getComponent().getClassName());
        // The search activity must query the same server the test support uses.
        assertEquals(serverUrl, request.getStringExtra("extraLocationServerUrl"));

        ActivityController<TvLocationSearchActivity> search = Robolectric.buildActivity(TvLocationSearchActivity.class, request).setup();
        LocationSearchFragment fragment = (LocationSearchFragment) search.get().getFragmentManager().findFragmentById(R.id.main_dock);
        ((EditText) fragment.getSearchView()).setText("Prague");
        // Results arrive from the server later, so the list is polled for the formatted place
        // name.
        waitUntil(() -> findText(fragment.getView(), "Prague, Czechia") != null);
        findText(fragment.getView(), "Prague, Czechia").performClick();
        // Picking a result must finish the search activity with its result intent set.
        waitUntil(() -> search.get().isFinishing());
        Intent result = shadowOf(search.get()).getResultIntent();
        // The id carries the gn: prefix in front of the geoname id.
        assertEquals("gn:3067696", result.getStringExtra("extraLocationId"));

        // Delivers the result to the TV activity together with the original request, as the
        // activity result callback would receive it.
        shadowOf(tvActivity).receiveResult(request, Activity.RESULT_OK, result);
        Location location = tv.getController().getModel().getLocation();
        // The location object is taken once, and the lambdas read its resolved id and weather
        // again on each poll until the switch is done.
        waitUntil(() -> "gn:3067696".equals(location.getResolvedId()));
        waitUntil(() -> location.weather.current.weather.have);
        assertTrue(host.getModel().getLocationManager().getRecentLocations().contains("gn:3067696"));

        // a place picked in the TV system search (VIEW data with its geoname id), not known yet
        tvController.newIntent(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("{\"geoname_id\":\"2147714\"}")));
        // Both the new id and its loaded weather must be in place before the recent list is
        // checked.
        waitUntil(() -> "gn:2147714".equals(location.getId()) && location.weather.current.weather.have);
        waitUntil(() -> host.getModel().getLocationManager().getRecentLocations().contains("gn:2147714"));

        // searched and picked again, the place is known now; the result still carries its name
        ActivityController<TvLocationSearchActivity> again = Robolectric.buildActivity(TvLocationSearchActivity.class, request).setup();
        LocationSearchFragment fragment2 = (LocationSearchFragment) again.get().getFragmentManager().findFragmentById(R.id.main_dock);
        ((EditText) fragment2.getSearchView()).setText("Prague");
        waitUntil(() -> findText(fragment2.getView(), "Prague, Czechia") != null);
        findText(fragment2.getView(), "Prague, Czechia").performClick();
        waitUntil(() -> again.get().isFinishing());
        assertEquals("gn:3067696", shadowOf(again.get()).getResultIntent().getStringExtra("extraLocationId"));
        assertEquals("Prague", shadowOf(again.get()).getResultIntent().getStringExtra("extraName"));
    }

    private static View findText(View view, String text) {
        // Only a TextView whose whole text equals the query matches; partial text does not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (!(view instanceof ViewGroup)) return null;
        // Depth first over the children in order, so the first match in layout order is returned.
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
