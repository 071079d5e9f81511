/*
 * Base box for a mini game that clips drawing to its bounds and allows start and stop only in
 * alternation. start runs onStart and then marks the game running. stop runs onStop, clears the
 * flag and dispatches a null event on events to tell listeners the game stopped.
 */
package yo.app.ballgame;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.view.box.RsBox;
import yo.app.App;

public abstract class AbstractMiniGame extends RsBox {


    public Signal events = new Signal();

    public AbstractMiniGame(App app) {
        super();
        this.app = app;
        this.setClipToBounds(true);
    }

    @Override
    protected  void doDispose() {
        super.doDispose();
        this.app = null;
    }

    public void start () {
        if (this.started) throw new Error("Already running");
        this.onStart();
        this.started = true;
    }

    public void stop () {
        if (!this.started) throw new Error("Not running");
        this.onStop();
        this.started = false;
        this.events.dispatch((Event) null);
    }

    public boolean isEnded () {
        return this.ended;
    }

    public void runSafely(Runnable runnable) {
        this.runNow(runnable);
    }

    /**
     * Overridable hook; here the task runs at once on the caller's thread.
     */
    protected void runNow (Runnable runnable) {
        runnable.run();
    }

    protected abstract void onStart ();
    protected abstract void onStop ();

    protected App app;
    protected boolean ended;
    private boolean started;
}
