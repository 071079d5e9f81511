package rs.lib.app;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import rs.lib.App;
import rs.lib.Logger;

/**
 * Helper to schedule a task.
 * Comparing to simple runTask right away with deferrer this class guarantees the task will scheduled only once.
 * Also, it can show that it is scheduled and it can allow to run it immediately and cancel.
 */
public class DeferredTask {

    private Deferrer deferrer;
    private ThreadController threadController;
    private Exception creationStack;
    private String name;
    private boolean pending;
    private Runnable task;

    public DeferredTask(Runnable task, String name) {
        this.pending = true;
        this.task = task;
        this.name = name;
        // This exception is kept only for its stack trace, which is reported alongside any
        // exception the task throws.
        this.creationStack = new Exception();
        // Binds to the controller registered for the constructing thread, falling back to the
        // application's controller when that thread has none.
        threadController = ThreadManager.current();
        if(threadController == null) threadController = App.getInstance().threadController;
        deferrer = threadController.getDeferrer();
    }

    public void dispose () {
        deferrer = null;
        threadController = null;
        task = null;
    }

    public void schedule() {
        // State changes run through runOnThread, so they happen on the controller thread. pending
        // is true while the wrapper is not queued.
        threadController.runOnThread(new Runnable() {
            @Override
            public void run() {
                if(threadController == null) return;// is disposed
                // A second schedule while the wrapper is queued does nothing, so the wrapper sits
                // in the deferrer at most once.
                if(!pending) return;// task already scheduled
                pending = false;
                if(threadController.isDisposed()) return;// disposed
                if(deferrer == null) {
                    Logger.failWith("myDeferrer is null");
                    return;
                }
                deferrer.add(wrapper, name);
            }
        });

    }

    public void cancel() {
        threadController.runOnThread(new Runnable() {
            @Override
            public void run() {
                // When pending is true nothing is queued, so there is nothing to remove.
                if(pending) return;// no scheduled task
                pending = true;
                deferrer.cancel(wrapper);
            }
        });
    }

    public void runNow() {
        threadController.runOnThread(new Runnable() {
            @Override
            public void run() {
                // This only acts while the wrapper is queued. It removes the wrapper from the
                // deferrer, then runs it at once. cancel's runnable runs inline when this is
                // already on the controller thread.
                if (pending) return;
                cancel();
                wrapper.run();
            }
        });
    }

    private Runnable wrapper = new Runnable() {
        @Override
        public void run() {
            if (task == null) return;// disposed
            // The task is marked as no longer queued before it runs, so the task itself may call
            // schedule again.
            pending = true;
            try {
                task.run();
            } catch (RuntimeException e) {
                // If Crashlytics is not initialised, the exception propagates. Otherwise it is
                // recorded with the task name and creation stack, and then swallowed.
                if (!Fabric.isInitialized()) throw e;
                Crashlytics.setString("name", name);
                Crashlytics.setString("myDebugStackException", "" + creationStack);
                Crashlytics.logException(e);
            }
        }
    };
}
