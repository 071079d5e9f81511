/*
 * Callback interface for events delivered by Signal and EventDispatcher.
 */
package rs.lib.event;

public interface EventListener {

	void onEvent(Event event);

}
