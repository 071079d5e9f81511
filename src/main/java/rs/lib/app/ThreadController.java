package rs.lib.app;

import rs.lib.event.Signal;

/**
 * One controller per thread. It runs, queues and defers work on that thread.
 */
public interface ThreadController {
     void runOnThread(Runnable r);
     void postDelayed(Runnable r, long delayMillis);
     void removeCallbacks(Runnable r);
     Thread getThread();
     void queueEvent(Runnable r);
     Deferrer getDeferrer();
     Signal getCallbackQueue();
     boolean isDisposed();
     boolean isSafeToAccess();
}
