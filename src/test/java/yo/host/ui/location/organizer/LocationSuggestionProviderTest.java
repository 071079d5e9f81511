/*
 * Builds LocationSuggestionProvider as a Robolectric content provider under the suggestions
 * authority and queries it as system search does, with the query text after the suggest path. A
 * known name gives one row: column 0 is the place id, text 1 and 2 are name and country, and the
 * intent data is JSON carrying geoname_id. An unknown name also gives one row, holding the message
 * and "error" as intent data.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import localserver.LocalServer;
import yo.host.ui.ScreensTestSupport;

/**
 * Suggestions for a query, as the system search asks the provider: one row per place the
 * location server finds; a query it does not know gives the "nothing found" row.
 */
public class LocationSuggestionProviderTest extends ScreensTestSupport {

    @Test
    public void suggestsPlacesForAQuery() throws Exception {
        loadWithHome();
        LocationSuggestionProvider provider = Robolectric.setupContentProvider(LocationSuggestionProvider.class, "yo.app.location.suggestions");
        Uri base = Uri.parse("content://yo.app.location.suggestions/" + SearchManager.SUGGEST_URI_PATH_QUERY);

        // The query text is the last path segment, after the suggest query path.
        Cursor cursor = provider.query(Uri.withAppendedPath(base, "Prague"), null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        LocalServer.Place prague = LocalServer.getPlaces().get(7);
        assertEquals(prague.id, cursor.getString(0));
        assertEquals(prague.name, cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("Czechia", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        assertTrue(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)).contains("\"geoname_id\":\"" + prague.id + "\""));
        cursor.close();

        cursor = provider.query(Uri.withAppendedPath(base, "Atlantis"), null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The message quotes the query in lower case although "Atlantis" was asked.
        assertEquals("Nothing was found for \"atlantis\"", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // "error" as intent data marks this row as the message row rather than a place.
        assertEquals("error", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        cursor.close();
    }
}
