/*
 * Abstraction of a thread that accepts runnables, keeps delayed callbacks, owns a Deferrer and
 * reports disposal. Each default method is an alias for an abstract one. post, queue, runLater and
 * enqueue go through queueEvent, and postNow goes through runOnThread. The remaining defaults
 * forward to getThread, isDisposed, getDeferrer or getCallbackQueue.
 */
package rs.lib.app;

import rs.lib.event.Signal;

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

     /**
      * Runs r later on this thread, after the events queued before it.
      */
     default void post(Runnable r) {
          queueEvent(r);
     }

     default Thread getThread2() {
          return getThread();
     }

     default void queue(Runnable r) {
          queueEvent(r);
     }

     default void runLater(Runnable r) {
          queueEvent(r);
     }

     default void enqueue(Runnable r) {
          queueEvent(r);
     }

     /**
      * Unlike post, this may run r immediately when called on the controller's thread.
      */
     default void postNow(Runnable r) {
          runOnThread(r);
     }

     /**
      * This is the same thread test the shown runOnThread implementations use to decide between
      * running inline and queueing.
      */
     default boolean isCurrentThread() {
          return getThread() == Thread.currentThread();
     }

     default boolean isStopped() {
          return isDisposed();
     }

     default boolean isRunning() {
          return !isDisposed();
     }

     default Deferrer getQueue() {
          return getDeferrer();
     }

     default Signal getEventBus() {
          return getCallbackQueue();
     }
}
