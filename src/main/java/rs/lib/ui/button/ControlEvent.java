/*
 * An event named "rsControl" that carries the Control dispatching it.
 */
package rs.lib.ui.button;

import rs.lib.event.Event;

public class ControlEvent extends Event {
	public final Control control;
	
	public ControlEvent(Control control) {
		super("rsControl");
		
		this.control = control;
	}
	
}
