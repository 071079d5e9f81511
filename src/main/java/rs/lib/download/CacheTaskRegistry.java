/*
 * Keeps a process-wide map from each URL string to the FileDownloadMasterTask downloading it, so
 * CacheTasks that ask for the same URL join one download. Masters add themselves in doStart and
 * remove themselves in doFinish. Every accessor also requires the main thread.
 */
package rs.lib.download;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.util.HashMap;
import java.util.Map;

import rs.lib.App;

public class CacheTaskRegistry {

    private static CacheTaskRegistry instance;
    /**
     * Keyed by URL string; registering a second task for the same URL replaces the first entry.
     */
    private Map<String, FileDownloadMasterTask> masterTasks = new HashMap<>();

    @Nullable
    @UiThread
    public synchronized FileDownloadMasterTask findPendingMasterTask(String url) {
        if (Thread.currentThread() != App.getInstance().mainThreadController.getThread())
            throw new IllegalThreadStateException("Main thread expected");
        FileDownloadMasterTask result = masterTasks.get(url);
        logDebug("findPendingMasterTask: %s, pending=%b", url, result != null);
        return result;
    }

    @UiThread
    public synchronized void registerTask(FileDownloadMasterTask task) {
        if (Thread.currentThread() != App.getInstance().mainThreadController.getThread())
            throw new IllegalThreadStateException("Main thread expected");
        String url = task.getUrl().toString();
        logDebug("onDownloadTaskStarted: %s", url);
        masterTasks.put(url, task);
    }

    @UiThread
    public synchronized void taskFinished(FileDownloadMasterTask task) {
        if (Thread.currentThread() != App.getInstance().mainThreadController.getThread())
            throw new IllegalThreadStateException("Main thread expected");
        String url = task.getUrl().toString();
        logDebug("onDownloadTaskFinish: %s, success=%b", url, task.isSuccess());

        // Removal is by URL key, whatever task.isSuccess() reports.
        this.masterTasks.remove(url);
    }

    /**
     * Created lazily on the first call.
     */
    public static CacheTaskRegistry getInstance() {
        if (instance == null) instance = new CacheTaskRegistry();
        return instance;
    }

    private void logDebug(String s, Object... args) {
    }
}
