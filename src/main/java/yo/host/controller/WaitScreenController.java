/*
 * Drives a wait screen that covers the stage while texture-manager tasks load, grouping them under
 * one watcher composite task. start() builds the watcher and listens for new renderer tasks; each
 * unfinished task goes through showTask, which fades the screen in (or shows it at once), adds the
 * task to the watcher and starts it. When the watcher starts, a 20-second timer is armed to report
 * a stuck screen. When it finishes, the timer is cancelled and, after three deferred passes, an
 * empty watcher fades the screen out, whose success dispatches onFinish. The running flag keeps
 * each onStart paired with one onFinish, and stop() tears everything down.
 */
package yo.host.controller;

import rs.lib.Logger;
import rs.lib.app.Deferrer;
import rs.lib.app.ThreadManager;
import rs.lib.display.SceneRenderer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.task.CompositeTask;
import rs.lib.task.BaseTask;
import rs.lib.util.DelayTimer;

import yo.host.Host;
import yo.lib.yogl.ui.screen.wait.WaitScreen;

public class WaitScreenController {
    /**
     * Null before start() and after stop(); showTask refuses to run while it is null.
     */
    private CompositeTask watcherTask;
    /**
     * Created on the first watcher start and kept, so later starts restart the same timer with its
     * report already attached.
     */
    private DelayTimer stuckTimer;
    private EventListener watcherStartListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (WaitScreenController.this.stuckTimer == null) {
                // Reports when the wait screen stays up for 20 seconds
                WaitScreenController.this.stuckTimer = new DelayTimer(20000, 1);
                WaitScreenController.this.stuckTimer.onTick.addOnceListener(new EventListener() {
                    @Override
                    public void onEvent(Event event1) {
                        String s = "WaitScreen stuck, myWatcherTask...\n" + WaitScreenController.this.watcherTask.toString() + "\nlog...\n" + Logger.getLogBuffer();
                        if (Logger.debugEnabled) {
                            Logger.logSevere(s);
                        } else if (Logger.testMode) {
                            throw new RuntimeException(s);
                        } else {
                            Logger.analyticsCritical("WaitScreen stuck", s);
                        }
                    }
                });
            }
            WaitScreenController.this.stuckTimer.start();
        }
    };
    /**
     * Assumes the start listener has already created the timer.
     */
    private EventListener watcherFinishListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            WaitScreenController.this.stuckTimer.cancel();
            WaitScreenController.this.fadeOutWhenEmpty();
        }
    };
    /**
     * Only a completed fade-out ends the session, so an interrupted fade (success false) leaves
     * running true and a later fade-in continues the same session without a second onStart.
     */
    private WaitScreen.FinishCallback fadeOutCallback = new WaitScreen.FinishCallback() {
        @Override
        public void onFinish(boolean success) {
            if (success) {
                WaitScreenController.this.fireFinish();
            }
        }
    };
    private SceneRenderer renderer;
    /**
     * Reads the texture manager's current task when the signal fires, then shows it on the
     * screen's thread with skipFadeIn true, unless the task has finished by then.
     */
    private EventListener stageTaskListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            final BaseTask task = WaitScreenController.this.renderer.getTextureManager().getCurrentTask();
            WaitScreenController.this.screen.getThreadController().queue(new Runnable() {
                @Override
                public void run() {
                    if (!task.isFinished()) {
                        WaitScreenController.this.showTask(task, true);
                    }
                }
            });
            task.onFinishSignal.addListener(new EventListener() {
                @Override
                public void onEvent(Event event) {
                    task.onFinishSignal.removeListener(this);
                }
            });
        }
    };
    /**
     * Both signals dispatch a null event; fireStart and fireFinish use the running flag so each
     * onStart is followed by exactly one onFinish.
     */
    public Signal onStart = new Signal();
    public Signal onFinish = new Signal();
    /**
     * Appears only in the watcher's name and in log messages.
     */
    public String name = "empty";
    private boolean running = false;
    private WaitScreen screen;

    /**
     * The screen is made visible and invalidated here, but stays transparent until showTask fades
     * it in.
     */
    public WaitScreenController(SceneRenderer renderer) {
        this.renderer = renderer;
        WaitScreen screen = new WaitScreen();
        screen.fadeIntervalSec = 0.3f;
        screen.setLocationManager(Host.getInstance().getModel().getLocationManager());
        screen.setVisible(true);
        screen.invalidate();
        this.screen = screen;
    }

    /**
     * Must be called before showTask; the watcher is hooked up and handed to the screen before the
     * texture-manager listener is added, so no new task can arrive before the watcher exists.
     */
    public void start() {
        this.watcherTask = new CompositeTask();
        this.watcherTask.setName("WatcherTask, " + this.name);
        this.watcherTask.setWatcher(true);
        this.watcherTask.onStartSignal.addListener(this.watcherStartListener);
        this.watcherTask.onFinishSignal.addListener(this.watcherFinishListener);
        this.screen.setTask(this.watcherTask);
        this.renderer.getTextureManager().onNewTask.addListener(this.stageTaskListener);
    }

    /**
     * The screen is disposed first; the deferred check in fadeOutWhenEmpty tests isDisposed before
     * it reads the watcher, so a pending check stops there instead of touching the now-null
     * watcher.
     */
    public void stop() {
        this.screen.dispose();
        this.renderer.getTextureManager().onNewTask.removeListener(this.stageTaskListener);
        if (this.watcherTask != null) {
            this.watcherTask.cancel();
            this.watcherTask.onFinishSignal.removeListener(this.watcherFinishListener);
            this.watcherTask = null;
        }
        // The timer is dropped after cancelling, so the next start() creates a new one.
        if (this.stuckTimer != null) {
            if (this.stuckTimer.isRunning()) {
                this.stuckTimer.cancel();
            }
            this.stuckTimer = null;
        }
    }

    private void fadeOutWhenEmpty() {
        // The check runs after three deferred passes, so tasks added meanwhile keep the screen up
        final Deferrer d = ThreadManager.current().getDeferrer();
        d.schedule();
        d.queue(new Runnable() {
            @Override
            public void run() {
                d.queue(new Runnable() {
                    @Override
                    public void run() {
                        d.queue(new Runnable() {
                            @Override
                            public void run() {
                                // A task added in the meantime keeps the watcher non-empty, and
                                // the screen stays up until the next finish repeats this check.
                                if (!WaitScreenController.this.screen.isDisposed() && WaitScreenController.this.watcherTask.getChildren().size() == 0) {
                                    WaitScreenController.this.screen.fadeOut(WaitScreenController.this.fadeOutCallback);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * On the GL thread skipFadeIn is forced to true. Example: an unfinished task from another
     * thread with skipFadeIn false waits for the fade-in, then is added and started only if it is
     * not cancelled, running or finished; if the watcher is still empty afterwards, the screen
     * fades straight out again.
     */
    public void showTask(final BaseTask task, boolean skipFadeIn) {
        if (this.renderer.isGlThread()) {
            skipFadeIn = true;
        }
        if (this.watcherTask == null) {
            Logger.failWith("myWatcherTask is null");
        } else if (!task.isFinished()) {
            if (!this.running) {
                fireStart();
            }
            if (skipFadeIn) {
                this.screen.instantFadeIn();
                this.watcherTask.add(task);
                // The start is moved to the screen's thread; a task cancelled before then is
                // removed from the watcher instead, and one already running or finished is left
                // alone.
                this.screen.getThreadController().queue(new Runnable() {
                    @Override
                    public void run() {
                        if (task.isCancelled()) {
                            WaitScreenController.this.watcherTask.remove(task);
                        } else if (!task.isFinished() && !task.isRunning()) {
                            task.start();
                        }
                    }
                });
                return;
            }
            this.screen.fadeIn(new WaitScreen.FinishCallback() {
                @Override
                public void onFinish(boolean success) {
                    if (!task.isCancelled() && !task.isRunning() && !task.isFinished()) {
                        // Once the fade-in completes successfully, alpha is expected to be fully
                        // opaque; any other value is reported but the task still starts.
                        if (WaitScreenController.this.screen.getAlpha() != 1.0f) {
                            Logger.failWith("unexpected condition, this.name=" + WaitScreenController.this.name);
                        }
                        WaitScreenController.this.watcherTask.add(task);
                        task.start();
                    }
                    // Covers a task that was skipped above, so the screen does not stay up with
                    // nothing to wait for.
                    if (WaitScreenController.this.watcherTask.getChildren().size() == 0) {
                        WaitScreenController.this.screen.fadeOut(WaitScreenController.this.fadeOutCallback);
                    }
                }
            });
        }
    }

    /**
     * A repeated start is logged and ignored, so listeners never get two onStart events in a row.
     */
    private void fireStart() {
        if (this.running) {
            Logger.logSevere("WaitScreenController.onStart(), already running, name=" + this.name);
            return;
        }
        this.running = true;
        this.onStart.dispatch((Event) null);
    }

    /**
     * A finish without a matching start is logged and ignored.
     */
    private void fireFinish() {
        if (!this.running) {
            Logger.logSevere("WaitScreenController.onFinish(), not running, name=" + this.name);
            return;
        }
        this.running = false;
        this.onFinish.dispatch((Event) null);
    }

    public WaitScreen getScreen() {
        return this.screen;
    }

    public boolean isRunning() {
        return this.running;
    }
}
