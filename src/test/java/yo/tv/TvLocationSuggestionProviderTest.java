/*
 * Checks TvLocationSuggestionProvider's TV switch: the same suggestion query for Prague gives a
 * one-row cursor while ScreenInfo.isTv is true and null once it is false. The provider is set up
 * under its authority directly, without launching an activity.
 */
package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import localserver.LocalServer;
import rs.lib.ScreenInfo;

/**
 * The TV system search asks the TV suggestion provider: on TV it answers as its base provider does (the rows:
 * LocationSuggestionProviderTest); elsewhere it answers nothing.
 */
public class TvLocationSuggestionProviderTest extends TvTestSupport {
    /**
     * Must match the authority the provider is set up with, since the query URI is built from it.
     */
    private static final String AUTHORITY = "yo.app.tv.location.suggestions";

    @Test
    public void answersAQueryOnTvOnly() throws Exception {
        setHome(LocalServer.getPlaces().get(0));
        TvLocationSuggestionProvider provider = Robolectric.setupContentProvider(TvLocationSuggestionProvider.class, AUTHORITY);
        // The content scheme, the authority, the platform's suggestion query path and then the
        // typed text Prague.
        Uri query = Uri.parse("content://" + AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/Prague");

        // A static flag, so it is set right before each query it governs.
        ScreenInfo.isTv = true;
        Cursor cursor = provider.query(query, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();

        ScreenInfo.isTv = false;
        assertNull(provider.query(query, null, null, null, null));
    }
}
