/*
 * Holds one process-wide flag that, while set, makes HttpLoader and OkHttpUtil skip network
 * requests.
 */
package rs.lib.net;

import android.support.annotation.MainThread;

import rs.lib.event.Signal;

@MainThread
public class InternetAccessLock {
    // Notified whenever the lock state changes.
    public static Signal listeners = new Signal();
    private static Object lock = new Object();
    private static boolean accessLocked = false;

    public static void setAccessLocked(boolean value) {
        synchronized (lock) {
            // Setting the current value again returns early, so listeners fire only on a real
            // change, and outside the lock.
            if (accessLocked == value) return;
            accessLocked = value;
        }
        listeners.dispatch(null);
    }

    public static boolean isAccessLocked() {
        synchronized (lock) {
            return accessLocked;
        }
    }
}
