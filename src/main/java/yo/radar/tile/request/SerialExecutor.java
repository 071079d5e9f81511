/*
 * Puts tasks in a FIFO queue and passes them to the delegate one at a time, starting the next one
 * only after the current one returns.
 */
package yo.radar.tile.request;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

// Runs submitted tasks one at a time on the delegate executor.
class SerialExecutor implements Executor {


    /**
     * Tasks waiting to run, each wrapped so that it chains to the next one.
     */
    final Queue<Runnable> tasks = new ArrayDeque<>(8000);
    final Executor delegate;
    /**
     * The task currently handed to the delegate, or null when idle; it is read and written only
     * under the object lock.
     */
    Runnable active;

    SerialExecutor(Executor executor) {
        this.delegate = executor;
    }

    public synchronized void execute(final Runnable r) {
        tasks.add(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    // The next task is scheduled in finally, so a task that throws does not stall
                    // the queue.
                    scheduleNext();
                }
            }
        });
        // Only an idle executor starts a task here; otherwise the running task's finally block
        // picks this one up.
        if (active == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        if ((active = tasks.poll()) != null) {
            delegate.execute(active);
        }
    }
}
