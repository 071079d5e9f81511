/*
 * Event that carries one arbitrary payload object alongside its type.
 */
package rs.lib.event;

public class ObjectEvent extends Event {

	public Object payload;

	public ObjectEvent(String type, Object payload) {
		super(type);
		this.payload = payload;
	}
}
