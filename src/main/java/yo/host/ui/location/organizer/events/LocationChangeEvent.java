/*
 * A "change" event carrying an integer code and an optional Bundle of extras, both public and
 * mutable.
 */
package yo.host.ui.location.organizer.events;

import android.os.Bundle;

import rs.lib.event.Event;

public class LocationChangeEvent extends Event {

    public int code;

    public Bundle extras;

    public LocationChangeEvent(int code, Bundle bundle) {
        super("change");
        this.code = code;
        this.extras = bundle;
    }
}
