/*
 * A base thread controller that keeps its own delayed callbacks sorted by due time and runs them
 * when the owning thread calls runDueCallbacks; subclasses supply queueEvent. The thread stays
 * unknown until setThread, which also registers the controller with ThreadManager. dispose
 * unregisters it and drops the deferrer and callback lists. Once disposed, postDelayed and
 * removeCallbacks skip their thread checks.
 */
package rs.lib.app;

import android.support.annotation.CallSuper;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * Representation of the thread. Dispatches events in that thread.
 */
public abstract class ThreadControllerBase implements ThreadController {
    private Thread thread;
    private boolean disposed = false;
    private Signal callbackQueue = new Signal();

    protected Deferrer deferrer = new Deferrer(this);
    protected ArrayList<Runnable> runnables = new ArrayList();
    protected ArrayList<Long> runTimes = new ArrayList();

    @CallSuper
    public void dispose ()
    {
        deferrer.dispose();
        runTimes.clear();
        runTimes = null;
        runnables.clear();
        runnables = null;
        // Unregistering must come before thread is cleared. ThreadManager looks controllers up by
        // getThread's id and returns without removing anything when the thread is null.
        ThreadManager.unregister(this);
        thread = null;
    }

    @Override
    public void runOnThread(Runnable task)
    {
        if(getThread() == Thread.currentThread())
            task.run();
        else
            queueEvent(task);
    }

    @Override
    public void postDelayed(Runnable r, long delayMillis)
    {
        if(Thread.currentThread() != thread && !disposed) throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
        long runTime = System.currentTimeMillis() + delayMillis;
        int index = -1;

        int n = runTimes.size();
        // A callback is inserted before the first one due strictly later. This keeps the lists
        // sorted, with equal due times in posting order. For example, due times [100, 200] and a
        // new time of 200 give index 2.
        for(int i = 0; i < n; i++) {
            long lt = runTimes.get(i);
            if(runTime < lt) {
                index = i;
                break;
            }
        }
        if(index == -1) index = n;
        // The two lists are parallel: runnables at index i is due at runTimes at index i.
        runnables.add(index, r);
        runTimes.add(index, runTime);
    }

    @Override
    public void removeCallbacks(Runnable r)
    {
        if(Thread.currentThread() != thread && !disposed) throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());

        int i = 0;
        // Every pending copy of r is removed, up to 1000, since the same runnable may be posted
        // more than once.
        for(i = 0; i < 1000; i++) {
            int index = runnables.indexOf(r);
            if(index == -1) return;
            runnables.remove(index);
            runTimes.remove(index);
        }
        if(i == 1000) Logger.logSevere("removeCallbacks(), semms like an infinite loop");
    }

    /**
     * Runs the callbacks whose time has come, then dispatches the callback queue.
     */
    public void runDueCallbacks()
    {
        if(Thread.currentThread() != thread) throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
        // Due callbacks run in time order. Each is removed before it runs, so removeCallbacks
        // called from inside it will not find it. One posted here with zero delay is due at once
        // and also runs in this loop.
        while(runTimes.size() != 0 && runTimes.get(0) <= System.currentTimeMillis()) {
            runTimes.remove(0);
            Runnable r = runnables.remove(0);
            r.run();
        }

        // The callback queue is dispatched with a null event on every call, even when no callback
        // was due.
        callbackQueue.dispatch((Event) null);
    }

    @Override
    public Thread getThread()
    {
        return thread;
    }

    public void setThread(Thread value) {
        // The thread can be set only once; a second call throws.
        if(thread != null) throw new RuntimeException("GLSurfaceViewThreadController.setThread(), thread is already set");
        thread = value;
        ThreadManager.register(this);
    }

    @Override
    public Deferrer getDeferrer()
    {
        return deferrer;
    }

    @Override
    public Signal getCallbackQueue()
    {
        return callbackQueue;
    }

    synchronized public void setDisposed(boolean value) {
        disposed = true;
    }

    @Override
    synchronized public boolean isDisposed()
    {
        return disposed;
    }

    @Override
    public boolean isSafeToAccess () {
        // After disposal, access is allowed from any thread.
        return isDisposed() || thread == Thread.currentThread();
    }

}
