/*
 * A suggestion content provider that answers queries only while the static TV flag set by
 * TvActivity and TvFragment is true. Otherwise it returns no cursor.
 */
package yo.tv;

import android.database.Cursor;
import android.net.Uri;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import yo.host.ui.location.organizer.LocationSuggestionProvider;

public class TvLocationSuggestionProvider extends LocationSuggestionProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.log("TvLocationSuggestionProvider.query(), DeviceProfile.isTv=" + ScreenInfo.isTv);

        // Outside TV mode the query returns null instead of delegating.
        if (!ScreenInfo.isTv) {
            return null;
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
