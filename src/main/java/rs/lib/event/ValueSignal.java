/*
 * Typed counterpart of Signal: dispatch passes a value to each listener in order. It has the same
 * once handling and deferred removal after the loop, but no Event and no completion callback.
 * Listeners enter only through addListener, which never marks them as once.
 */
package rs.lib.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import rs.lib.Logger;

public class ValueSignal<T> {

	private ArrayList<ValueListener<T>> listeners = new ArrayList<ValueListener<T>>();
	private boolean dispatching = false;
	private Set<ValueListener<T>> onceListeners;
	private Set<ValueListener<T>> pendingRemovals;

	public void dispatch(T value) {
		synchronized (this) {
			if (listeners == null) return;
            dispatching = true;
        }
		
		// Read once, so listeners added during a dispatch first run on the next one.
		int n = listeners.size();

		for (int i = 0; i < n; i++) {

			ValueListener<T> listener = listeners.get(i);

			listener.onValue(value);

			if ((onceListeners != null) && onceListeners.contains(listener)) {
				onceListeners.remove(listener);

				if (pendingRemovals == null) {
					pendingRemovals = new HashSet<ValueListener<T>>();
				}
				pendingRemovals.add(listener);
			}
		}

		synchronized (this) {
            dispatching = false;
            if (pendingRemovals != null && pendingRemovals.size() != 0) {
                Iterator<ValueListener<T>> it = pendingRemovals.iterator();
                while (it.hasNext()) {
                    ValueListener<T> l = it.next();
                    listeners.remove(l);
                }

                pendingRemovals.clear();
            }
        }

	}

	public void addListener(ValueListener<T> listener) {
		addListenerInternal(listener, false);
	}

	
	private void addListenerInternal (ValueListener<T> listener, boolean once)  {
		synchronized (this) {
			if (once) {
				if (onceListeners == null) {
					onceListeners = new HashSet<ValueListener<T>>();
				}
				onceListeners.add(listener);
			}

			if (listener != null) {
				// A second add of the same listener is logged and ignored, unless its removal is
				// pending; in that case the pending removal is cancelled.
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
					listeners = new ArrayList<ValueListener<T>>();
				}
				listeners.add(listener);
			} else {
				Logger.logSevere("Signal.add(), listener is null");
			}
		}

	}
	
}
