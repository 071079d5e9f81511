/*
 * A named state that begins at a local hour of day, with fraction; it serves both as a schedule
 * entry and as the change event.
 */
package rs.lib.time;

import rs.lib.event.Event;

public class LocalTimeMonitorEvent extends Event {
    public float realHour = 0;
    public String state;

    public LocalTimeMonitorEvent(float realHour, String state){
        super("LocalTimeMonitorEvent");
        this.realHour = realHour;
        this.state = state;
    }

    public String toString() {
        return "realHour: " + realHour + ", state=" + state;
    }
}
