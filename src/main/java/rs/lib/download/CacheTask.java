/*
 * Gives one consumer a view of a shared file download. On start it looks up a running
 * FileDownloadMasterTask for the same URL in CacheTaskRegistry, or creates one. It then listens to
 * that master's progress, error and finish signals and mirrors them on itself, so several
 * CacheTasks can share one master and one network transfer. Construction and doStart must run on
 * the main thread. doFinish detaches the listeners but does not stop the master.
 */
package rs.lib.download;

import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.io.File;

import rs.lib.App;
import rs.lib.LoadError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;

public class CacheTask extends BaseTask {

    /**
     * Copies the master's unit counts into this task, so each consumer sees the shared download's
     * progress.
     */
    private EventListener progressListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            progress(
                    masterTask.getUnits(),
                    masterTask.getTotalUnits()
            );
        }
    };

    private EventListener errorListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            TaskEvent e = (TaskEvent) event;
            retranslateOnError(e);
        }
    };
    private EventListener finishListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Cancellation is checked first, so a cancelled master cancels this task instead of
            // reporting its error.
            if (masterTask.isCancelled()) {
                cancel();
                return;
            }
            LoadError loadError = masterTask.getError();
            if (loadError != null) {
                errorFinish(loadError);
            } else {
                done();
            }
        }
    };
    /**
     * Passed on only to a master that this task creates; a reused master keeps its own flag.
     */
    public boolean shared;
    protected String url;
    protected final File localDir;
    private Uri localUri;
    private FileDownloadMasterTask masterTask;


    @MainThread
    public CacheTask(@NonNull String url, File localDir) {
        super();
        if (Thread.currentThread() != App.getInstance().mainThreadController.getThread()) throw new IllegalThreadStateException("Main thread expected");
        this.url = url;
        this.localDir = localDir;
    }

    @Override
    @MainThread
    protected void doStart() {
        if (Thread.currentThread() != App.getInstance().mainThreadController.getThread()) throw new IllegalThreadStateException("Main thread expected");

        Uri uri = Uri.parse(url);
        localUri = Uri.parse("file://" + new File(localDir, uri.getLastPathSegment()).getAbsolutePath());

        // The registry holds only masters whose doStart has run and whose doFinish has not.
        masterTask = CacheTaskRegistry.getInstance().findPendingMasterTask(url.toString());

        if (masterTask == null) {
            masterTask = createMasterTask();
            masterTask.shared = shared;
        } else if (masterTask.getError() != null) {
            TaskEvent e = masterTask.getErrorEvent();
            if (e == null) throw new IllegalStateException("errorEvent is null, error=" + myError + ", task=" + masterTask);
            retranslateOnError(e);
        } else if (masterTask.isFinished()) {
            throw new IllegalStateException("myMasterTask is finished, url=" + masterTask.getUrl());
        }

        // All consumers of one URL must cache into the same directory, because they share one
        // target file.
        if (!CoreUtil.equalsNullSafe(masterTask.localDir.getAbsolutePath(), localDir.getAbsolutePath())) {
            throw new IllegalStateException("cache paths mismatch, myUri=" + url +
                    ", myLocalDir=" + localDir + ", myMasterTask.myLocalDir=" + masterTask.localDir);
        }

        masterTask.onProgressSignal.addListener(progressListener);
        masterTask.onErrorSignal.addListener(errorListener);
        masterTask.onFinishSignal.addListener(finishListener);

        // A reused master that is already running is joined, not restarted.
        if (!masterTask.isRunning()) {
            masterTask.start();
        }
    }

    @Override
    protected void doFinish(TaskEvent event) {
        // Only the listeners are removed; the master keeps running, because other CacheTasks may
        // share it.
        if (masterTask != null) {
            masterTask.onProgressSignal.removeListener(progressListener);
            masterTask.onErrorSignal.removeListener(errorListener);
            masterTask.onFinishSignal.removeListener(finishListener);
            masterTask = null;
        }

    }

    /**
     * Factory hook; subclasses can return a master with different download behaviour.
     */
    protected FileDownloadMasterTask createMasterTask() {
        return new FileDownloadMasterTask(url, localDir);
    }

    /**
     * Null until doStart has run.
     */
    public Uri getLocalUri() {
        return localUri;
    }

}
