/*
 * Holds the app's settings JSON as a process-wide singleton and writes it to disk in the
 * background. create sets the instance and its file path. markLoaded must be called before
 * getLoaded, getOnMainThread or getInstance will return the instance. doValidate flushes the
 * model's options writer before calling save. save allows one SaveTask at a time; further requests
 * while one runs collapse into a single queued save, which finishListener starts when the running
 * one finishes.
 */
package yo.host.build.settings;

import android.support.annotation.MainThread;
import android.support.annotation.UiThread;

import com.crashlytics.android.Crashlytics;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonDiskSaveTask;
import rs.lib.json.JsonHolder;
import rs.lib.json.JsonUtil;
import rs.lib.task.TaskEvent;

import yo.host.Host;

public class Options extends JsonHolder {
    public static boolean enabled = false;
    private static Options instance;
    private JsonDiskSaveTask saveTask;
    private boolean saveQueued;
    // Starts a queued save once the running one has finished.
    private EventListener finishListener = new EventListener() {

        @Override
        @MainThread
        public void onEvent(Event e) {
            // The listener is detached and the field cleared before a queued save starts. This way
            // the new task gets the listener exactly once and is built from getData() at that
            // moment.
            saveTask.onFinishSignal.removeListener(finishListener);
            saveTask = null;
            if (!saveQueued) return;
            saveQueued = false;
            saveTask = new SaveTask();
            saveTask.onFinishSignal.addListener(finishListener);
            saveTask.start();
            Logger.log("Options, save finish");
        }
    };

    public Signal requestSignal = new Signal();

    public String description = null;
    private String path = null;
    private boolean loaded = false;

    public Options() {
        if (instance != null) {
            Logger.logSevere("Options already created");
        }
    }

    /**
     * Replaces any existing instance; the constructor only logs when one already exists.
     */
    public static Options create(String path) {
        instance = new Options();
        instance.path = path;
        return instance;
    }

    @MainThread
    @Override
    protected void doValidate() {
        if (Thread.currentThread() != App.getInstance().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
        // A null data object is reported to Crashlytics, and the save is skipped.
        if (getOnMainThread().getData() == null) {
            Throwable exception = new IllegalStateException("Options.getData() is null, skipped");
            Crashlytics.logException(exception);
            return;
        }
        Host.getInstance().getModel().getOptionsWriter().flush();
        save();
    }

    @MainThread
    private void save() {
        Logger.log("Options.save()");
        if (Thread.currentThread() != App.getInstance().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
        if (path == null) {
            Logger.logSevere("Options.save(), path missing, skipped");
            return;
        }
        if (saveTask != null) {
            Logger.log("Options.save(), Attemt to save while saving");
            // Calls made while a save runs only set this flag, so three calls during one save lead
            // to one more save, not three.
            saveQueued = true;
            return;
        }

        saveTask = new SaveTask();
        saveTask.onFinishSignal.addListener(finishListener);
        saveTask.start();
    }

    public synchronized void markLoaded(boolean respectDirty) {
        loaded = true;
    }

    @UiThread
    public static Options getOnMainThread() {
        if (Thread.currentThread() != App.getInstance().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
        return getLoaded();
    }

    public static Options peek() {
        return instance;
    }

    public static Options getLoaded() {
        // Throws until markLoaded has run.
        if (!instance.loaded) throw new IllegalStateException("Options are not loaded yet");
        return instance;
    }

    public static Options getInstance(boolean onMainThread) {
        return onMainThread ? getOnMainThread() : getLoaded();
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public String toString() {
        return JsonUtil.toStringOrNull(getData());
    }

    private class SaveTask extends JsonDiskSaveTask {
        public SaveTask() {
            super(Options.this.path, Options.this.getData());
        }

        @Override
        protected void doStart() {
            TaskEvent e = new TaskEvent("start");
            e.setTarget(this);
            // Listeners on requestSignal get a "start" event, with this task as its target, before
            // the disk write begins.
            requestSignal.dispatch(e);
            super.doStart();
        }
    }
}
