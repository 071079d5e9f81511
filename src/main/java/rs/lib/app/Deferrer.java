/*
 * Collects tasks added on its controller's thread and runs them later in batches, from one
 * applyRunnable queued on that thread. The scheduled flag keeps that runnable queued at most once
 * via add until it runs. applyQueue swaps the queue for a fresh list, runs each entry, and repeats
 * while tasks added during a batch refill the queue. Cancelling removes an entry from the queue,
 * or flags it when it is in the batch now running.
 */
package rs.lib.app;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Logger;

/**
 * Deferrer executes scheduled tasks, posted via add
 */
public class Deferrer {

    private List<DeferredEntry> queue;
    /**
     * This holds the batch being run, so cancel and cancelAll can flag entries that have left the
     * queue but have not run yet.
     */
    private List<DeferredEntry> currentBatch;
    private boolean applying;
    private boolean scheduled;
    private ThreadController controller;

    private Runnable applyRunnable = new Runnable() {
        @Override
        public void run() {
            scheduled = false;
            applyQueue();
        }
    };

    public Deferrer(ThreadController controller) {
        queue = new ArrayList();
        currentBatch = new ArrayList();
        applying = false;
        scheduled = false;
        this.controller = controller;
    }

    /**
     * Dispose itself
     */
    public void dispose() {
        Logger.log("Deferrer.dispose()");
        queue.clear();
        queue = null;
        currentBatch = null;
        this.controller = null;
    }
    
    /**
     * Put the task into the queue.
     */
    public void add(Runnable task, String name) {
        // The thread check is skipped once the controller reports itself disposed.
        if(!controller.isDisposed())
            if (controller.getThread() != Thread.currentThread()) {
                throw new IllegalStateException("Deferrer.add() wrong thread=" + Thread.currentThread() + ", my=" + controller.getThread());
            }
        DeferredEntry entry = new DeferredEntry(task, name);
        queue.add(entry);
        // No new runnable is queued while applying, because applyQueue keeps draining until the
        // queue is empty.
        if (!scheduled && !applying) {
            scheduled = true;
            controller.queueEvent(applyRunnable);
        }
    }

    /**
     * Runs the queued tasks now, on the controller thread.
     */
    public void flush() {
        // Called from inside a running task, this does nothing; the outer applyQueue picks up the
        // newly added tasks on its next pass.
        if (!applying) applyQueue();
    }

    /**
     * Drops every queued task.
     */
    public void cancelAll() {
        queue.clear();
        // Entries of the running batch are flagged rather than removed, because that list is being
        // iterated.
        for (DeferredEntry e : currentBatch) e.setCancelled(true);
    }

    public void post(Runnable task) {
        add(task, null);
    }

    /**
     * Cancel the task if it was scheduled already
     */
    public void cancel(Runnable task) {
        if(!controller.isDisposed())
            if (controller.getThread() != Thread.currentThread()) {
                throw new IllegalStateException("Deferrer.cancel() wrong thread=" + Thread.currentThread() + ", my=" + controller.getThread());
            }

        // guarantee we won't run the task
        loop0: for(DeferredEntry entry: currentBatch) {
            if(task == entry.getTask()) {
                entry.setCancelled(true);
                break loop0;
            }
        }

        // remove task from the queue
        int index = -1;
        loop0: for(int i = 0, n = queue.size(); i < n; i++) {
            if(task == queue.get(i).getTask()) {
                index = i;
                break loop0;
            }
        }
        if(index == -1) return;
        queue.remove(index);
    }

    /**
     * Queue applying of the tasks on the controller thread
     */
    public void schedule() {
        // This queues the runnable without touching the scheduled flag.
        controller.queueEvent(applyRunnable);
    }

    private void applyQueue() {
        applying = true;
        int i = 0;
        try {
            // Each pass runs one batch, and tasks added during it form the next batch. The loop
            // stops after at most 121 passes, possibly with tasks left.
            while(queue.size() != 0) {
                i++;
                applyBatch();
                if(i > 120) break;
            }
        } finally {
            // applying is reset in finally, so an exception thrown by a task does not stop add
            // from scheduling later.
            applying = false;
        }
        // Tasks left after the pass limit get one more batch. Anything added by that batch stays
        // queued.
        if(queue.size() != 0) {
            Crashlytics.logException(new IllegalStateException("Deferrer.apply(), myQueue is not empty in the end, myQueue.length=" + queue.size()));

            // try to apply anyway
            applyBatch();
            Logger.log("after fix, myQueue.length=" + queue.size());
        }
        // For example, 7 passes log the warning, 121 passes log the unstable message, and 1 to 5
        // passes log nothing.
        if(i > 120) Crashlytics.logException(new IllegalStateException("Deferrer.apply(), too many steps, program is unstable, n=" + i));
        else if(i > 5) Crashlytics.logException(new IllegalStateException("Deferrer.apply(), many steps, be careful, n=" + i));

    }

    private void applyBatch() {

        List<DeferredEntry> taskQueue = queue;
        // The queue is replaced before running, so tasks added by a running task go to the new
        // list instead of altering this iteration.
        queue = new ArrayList();
        currentBatch = taskQueue;
        for(DeferredEntry e: taskQueue) {
            if (e.isCancelled()) continue;
            System.currentTimeMillis();
            e.getTask().run();
        }
        currentBatch = new ArrayList();
    }

    /**
     * Run task on the system queue later
     */
    public void queue(Runnable r) {
        // Unlike add, this posts r straight to the controller's event queue, with no batching or
        // cancellation.
        controller.queueEvent(r);
    }
}
