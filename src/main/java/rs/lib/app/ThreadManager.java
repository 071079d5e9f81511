/*
 * A static registry that maps thread ids to controllers, so code can find the controller of the
 * thread it runs on. Every map access holds one lock. Registering a second controller for the same
 * thread replaces the first.
 */
package rs.lib.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Allows local code to get ThreadController for every thread.
 */
public class ThreadManager {

    private static Map<Long, ThreadController> threadControllers = new HashMap();
    private static Object lock = new Object();

    public static void register(ThreadController tc) {
        synchronized (lock) {
            if (tc.getThread() == null) {
                throw new RuntimeException("RsThreadManager.registerThreadController(), the thread is null");
            }
            threadControllers.put(tc.getThread().getId(), tc);
        }
    }

    public static void unregister (ThreadController tc) {
        synchronized (lock) {
            // With no thread there is no id to look up, so nothing is removed.
            if(tc.getThread() == null) return;
            threadControllers.remove(tc.getThread().getId());
        }
    }

    public static ThreadController current () {

        return forThread(Thread.currentThread());
    }

    public static ThreadController getCurrent () {
        return current();
    }

    /**
     * Returns null when no controller is registered for the thread.
     */
    public static ThreadController forThread (Thread thread) {
        synchronized (lock) {
            return threadControllers.get(thread.getId());
        }
    }

    public static Deferrer currentDeferrer () {
        ThreadController threadController = current();
        // Expects the calling thread to have a registered controller, since current() returns null
        // otherwise.
        return threadController.getDeferrer();
    }

}
