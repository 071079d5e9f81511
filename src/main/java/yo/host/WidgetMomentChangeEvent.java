/*
 * Event carrying a location id and a Moment, created under the type string passed to super.
 */
package yo.host;

import rs.lib.event.Event;
import rs.lib.time.Moment;

public class WidgetMomentChangeEvent extends Event {

	public String locationId;
	public Moment moment;

	public WidgetMomentChangeEvent(String locationId, Moment moment) {
		super("wigetMomentChange");
		this.locationId = locationId;
		this.moment = moment;
	}

}
