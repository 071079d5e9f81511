/*
 * Keeps a listener list for each event type and delivers an event to every listener registered for
 * that type. Delivery happens either at once on the calling thread or by queueing one runnable per
 * listener on a ThreadController.
 */
package rs.lib.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import rs.lib.app.ThreadController;

public class EventDispatcher {

	private Map<String, List<EventListener>> myListenersMap = new HashMap<String, List<EventListener>>();

	public void addEventListener(String type, final EventListener listener ) {
		List<EventListener> list = myListenersMap.get(type);
		if (list == null) {
			// A copy-on-write list lets listeners be added or removed during delivery; the loop
			// keeps iterating the snapshot it started with.
			list = new CopyOnWriteArrayList<EventListener>();
			myListenersMap.put(type, list);
		}
		// There is no duplicate check, so a listener added twice is called twice.
		list.add(listener);
	}
	
	public void removeEventListener(String type, EventListener listener) {
		List<EventListener> list = myListenersMap.get(type);
		if (list != null) {
			list.remove(listener);
		}
	}
	
	
	public boolean dispatchEvent(final Event event) {
		List<EventListener> list = myListenersMap.get(event.getType());
		event.setTarget(this);
		if (list != null) {
			for (EventListener listener : list) {
				listener.onEvent(event);
			}
		} 
		return true;
	}

	/**
	 * Each call is queued separately and all of them share the same event instance; the method
	 * returns before any listener runs.
	 */
	public boolean dispatchEvent(final Event event, ThreadController controller) {
		List<EventListener> list = myListenersMap.get(event.getType());
		event.setTarget(this);
		if (list != null) {
			for (final EventListener listener : list) {
				controller.queueEvent(new Runnable() {
					@Override
					public void run() {
						listener.onEvent(event);
					}
				});
			}
		}
		return true;
	}

	public boolean hasEventListener(String type) {
		List<EventListener> list = myListenersMap.get(type);
		return list != null && list.size() != 0;
	}

}
