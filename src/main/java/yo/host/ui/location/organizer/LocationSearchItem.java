/*
 * Mutable row model for location lists. The search screen fills only sortOrder, intentData (the
 * server geoname id) and name, so every other field keeps its default: false, zero or null.
 */
package yo.host.ui.location.organizer;

import android.support.annotation.DrawableRes;

/**
 * Holds a location row's display and state flags. These are plain public fields with no checks, so
 * callers keep them consistent.
 */
public class LocationSearchItem {
    /**
     * Ordering key; in search results it is the row's zero-based position in the server response.
     */
    public int sortOrder;
    public String name;
    @DrawableRes
    public int iconRes;
    public String subtitle;
    public String description;
    public boolean selected;
    public boolean visible;
    public String countryCode;
    public boolean removable;
    public String intentData;
    public boolean loading;
    public boolean hasCoordinates;
    public boolean editable;
    public String timeZone;
    public int count;
    public boolean current;
    public boolean failed;

    @Override
    public String toString() {
        // Adds the name to the default identity string to make logs readable.
        return String.format("%s: %s", super.toString(), name);
    }
}
