/*
 * Keeps an ordered listener list and calls each listener with an event on dispatch. Removals
 * requested while a dispatch is running go into pendingRemovals and are applied after the loop.
 * Listeners added as once are queued for removal after their first call. Shared state is guarded
 * by synchronizing on the signal, but the listener calls run outside the lock. Many public methods
 * are aliases that forward to addListener, removeListener and the like.
 */
package rs.lib.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import rs.lib.Logger;

public class Signal {

	private ArrayList<EventListener> listeners = new ArrayList<EventListener>();

	private boolean dispatching = false;
	private Set<EventListener> onceListeners;
	private Set<EventListener> pendingRemovals;

	public void dispatch(Event event) {
		synchronized (this) {
			if (listeners == null) return;
            dispatching = true;
        }


		// The count is read once, so listeners added during this dispatch are appended beyond it
		// and first run on the next dispatch; deferred removals keep the indices valid.
		int n = listeners.size();

		for (int i = 0; i < n; i++) {

			EventListener listener = listeners.get(i);

			listener.onEvent(event);

			// A once listener is dropped from onceListeners and queued for removal after this
			// pass.
			if ((onceListeners != null) && onceListeners.contains(listener)) {
				onceListeners.remove(listener);

				if (pendingRemovals == null) {
					pendingRemovals = new HashSet<EventListener>();
				}
				pendingRemovals.add(listener);
			}
		}

		// dispatch() passes null, and then no completion is signalled.
		if (event != null) {
			event.dispatchComplete();
		}

		// Once every listener has run, the deferred removals are applied and cleared under the
		// lock.
		synchronized (this) {
            dispatching = false;
            if (pendingRemovals != null && pendingRemovals.size() != 0) {
                Iterator<EventListener> it = pendingRemovals.iterator();
                while (it.hasNext()) {
                    EventListener l = it.next();
                    listeners.remove(l);
                }

                pendingRemovals.clear();
            }
        }

	}

	public void addListener(EventListener listener) {
		addListenerInternal(listener, false);
	}

	public void add(EventListener listener) {
		addListener(listener);
	}

	public void addOnce(EventListener listener) {
		addOnceListener(listener);
	}

	public void remove(EventListener listener) {
		removeListener(listener);
	}

	public void addEventListener(EventListener listener) {
		addListener(listener);
	}

	public void removeEventListener(EventListener listener) {
		removeListener(listener);
	}

	public boolean has(EventListener listener) {
		return hasListener(listener);
	}

	public void removeAll() {
		removeAllListeners();
	}

	public void dispatch() {
		dispatch(null);
	}

	public void addOnceListener(EventListener listener) {
		addListenerInternal(listener, true);
	}
	
	private void addListenerInternal (EventListener listener, boolean once)  {
		synchronized (this) {
			if (once) {
				// The once mark is recorded before the duplicate check below.
				if (onceListeners == null) {
					onceListeners = new HashSet<EventListener>();
				}
				onceListeners.add(listener);
			}

			if (listener != null) {
				// Adding a listener that is already present only logs a severe message. If its
				// removal is pending, that removal is cancelled instead and the listener keeps its
				// original position.
				if ((listeners != null) && listeners.contains(listener)) {

					if ((pendingRemovals == null) || !pendingRemovals.contains(listener)) {
						Logger.logSevere("Signal.add(), listener is already added");
						Logger.logCallStack();
						return;
					}

					pendingRemovals.remove(listener);
					return;
				}

				if (listeners == null) {
					listeners = new ArrayList<EventListener>();
				}
				listeners.add(listener);
			} else {
				Logger.logSevere("Signal.add(), listener is null");
			}
		}

	}

	public void removeListener(EventListener listener) {
        synchronized (this) {
            // During a dispatch the listener is only marked; the dispatch loop removes it at the
            // end.
            if (dispatching) {
                if (pendingRemovals == null) {
                    pendingRemovals = new HashSet<EventListener>();
                }
                pendingRemovals.add(listener);
                return;
            }
            listeners.remove(listener);
        }
	}

    public void removeAllListeners() {
        synchronized (this) {
            // During a dispatch, every current listener is marked for removal instead of the list
            // being cleared under the loop.
            if (dispatching && listeners != null) {
                if (pendingRemovals == null) {
                    pendingRemovals = new HashSet<EventListener>();
                }
                pendingRemovals.addAll(listeners);
                return;
            }
            if (listeners != null) listeners.clear();
        }
    }

    public boolean hasListener(EventListener listener) {
        return listeners.contains(listener);
    }

    public boolean hasListeners() {
        synchronized (this) {
            return listeners.size() != 0;
        }
    }


}
