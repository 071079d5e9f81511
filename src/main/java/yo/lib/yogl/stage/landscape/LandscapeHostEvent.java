/*
 * Event type raised by a landscape host, with one named type constant.
 */
package yo.lib.yogl.stage.landscape;

import rs.lib.event.Event;

public class LandscapeHostEvent extends Event {
	public LandscapeHostEvent(String type) {
		super(type);
	}
	
	public static final String OPEN_ALARM_CLOCK = "openAlarmClock";
}
