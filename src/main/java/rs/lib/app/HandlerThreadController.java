/*
 * A thread controller backed by an Android Handler, whose thread is always reported as the main
 * looper's thread. It registers itself with ThreadManager on construction and owns a Deferrer that
 * posts through the same handler. It has no callback queue, and isDisposed stays false because
 * nothing here sets the flag.
 */
package rs.lib.app;

import android.os.Handler;
import android.os.Looper;

import rs.lib.event.Signal;

public class HandlerThreadController implements ThreadController {
   private Handler looper;
    private boolean disposed = false;

    private Deferrer deferrer;

    public HandlerThreadController(Handler looper) {
         this.looper = looper;
        // Registration reads getThread, so this controller is keyed under the main thread's id.
        ThreadManager.register(this);

        deferrer = new Deferrer(this);
    }

    @Override
    public void runOnThread(Runnable r) {
        // Runs r synchronously when already on the main thread; otherwise posts it to the handler.
        if(getThread() == Thread.currentThread())
            r.run();
        else
            queueEvent(r);
    }

    @Override
    public void queueEvent(Runnable r) {
        looper.post(r);
    }

    @Override
    public void removeCallbacks(Runnable r) {
        looper.removeCallbacks(r);
    }

    @Override
    public void postDelayed(Runnable r, long delayMillis) {
        looper.postDelayed(r, delayMillis);
    }

    @Override
    public Deferrer getDeferrer() {
        return deferrer;
    }

    @Override
    public Signal getCallbackQueue() {
        return null;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public boolean isSafeToAccess() {
        return Thread.currentThread() == getThread();
    }

    @Override
    public Thread getThread() {
        return Looper.getMainLooper().getThread();
    }
}
