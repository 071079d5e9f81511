/*
 * A "change" event carrying a string key and an integer value, both set once in the constructor.
 */
package yo.host.ui.location.organizer.events;

import rs.lib.event.Event;

public class KeyValueChangeEvent extends Event {
    public final String key;
    public final int value;

    public KeyValueChangeEvent(String key, int value) {
        super("change");
        this.key = key;
        this.value = value;
    }
}
