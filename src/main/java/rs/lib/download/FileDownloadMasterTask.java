/*
 * Transfers one URL into localDir with the AndroidNetworking library. Data goes to a temporary
 * .download file, which is renamed to the final name only after the transfer completes. doStart
 * registers the task in CacheTaskRegistry, skips the network if the target file already exists,
 * and otherwise calls downloadFile. doFinish unregisters the task and tears down any request in
 * flight. Progress is reported as a percentage of 100 units, failures become LoadErrors, and
 * doRetry clears the error and downloads again.
 */
package rs.lib.download;

import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.androidnetworking.interfaces.DownloadProgressListener;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.HashMap;

import rs.lib.App;
import rs.lib.LoadError;
import rs.lib.Logger;
import rs.lib.locale.RsLocale;
import rs.lib.net.DownloadsMonitor;
import rs.lib.net.InternetAccessLock;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;

public class FileDownloadMasterTask extends BaseTask {

    // TEST
    private static HashMap<String, FileDownloadMasterTask> pendingTasksByUrl = new HashMap<>();
    /**
     * Captured at construction only for its stack trace, which the test-mode duplicate report
     * prints.
     */
    private final Exception creationTrace;
    public boolean shared;
    protected String url;
    protected final File localDir;
    /**
     * The request in flight; null once it has failed or the task has been torn down.
     */
    private com.androidnetworking.common.ANRequest downloadRequest;

    @MainThread
    protected FileDownloadMasterTask(@NonNull String url, File localDir) {
        super();
        if (Thread.currentThread() != App.getInstance().mainThreadController.getThread()) throw new IllegalThreadStateException("Main thread expected");
        this.url = url;
        this.localDir = localDir;
        creationTrace = new Exception();
        userCanRetryAfterError = true;
        setName("FileDownloadMasterTask, url=" + url);
    }

    @Override
    @MainThread
    protected void doStart() {
        if (Thread.currentThread() != App.getInstance().mainThreadController.getThread()) throw new IllegalThreadStateException("Main thread expected");
        // Registered before the early exit below, so even a task that finds its file already
        // present stays visible to CacheTasks until doFinish removes it.
        CacheTaskRegistry.getInstance().registerTask(this);
        // Existence alone counts; size and content are not checked. In this class the target name
        // only appears when a completed transfer is renamed.
        if (isAlreadyDownloaded()) {
            done();
            return;
        }

        // TEST
        if (Logger.testMode) {
            String stringUrl = url.toString();
            FileDownloadMasterTask pendingTask = pendingTasksByUrl.get(stringUrl);
            if (pendingTask != null) {
                Logger.analyticsAssertLabeled("BETA. FileDownloadMasterTask.doStart(), file is already being downloaded",
                        "url=" + stringUrl +
                                ", myCreateTrace...\n" + CoreUtil.getStackTraceString(creationTrace) +
                                ", pendingTask.myCreateTrace...\n" + CoreUtil.getStackTraceString(pendingTask.creationTrace));
            }
            pendingTasksByUrl.put(stringUrl, this);
        }

        downloadFile(shared);
    }

    protected boolean isAlreadyDownloaded() {
        Uri uri = Uri.parse(url);
        // Uses the same name rule as CacheTask's local URI: the URL's last path segment inside
        // localDir.
        File localFile = new File(localDir, uri.getLastPathSegment());
        return localFile.exists();
    }

    @Override
    protected void doFinish(TaskEvent event) {
        CacheTaskRegistry.getInstance().taskFinished(this);

        // TEST
        if (Logger.testMode) {
            String stringUrl = url.toString();
            pendingTasksByUrl.remove(stringUrl);
        }

        // The progress listener is cleared before cancelling, so a late callback cannot report
        // progress for a finished task.
        if (downloadRequest != null) {
            downloadRequest.setDownloadProgressListener((DownloadProgressListener) null);
        }
        if (this.downloadRequest != null) {
            // The transfer is cancelled, then the request is destroyed and the field cleared, so a
            // later attempt builds a new one.
            this.downloadRequest.cancel(true);
            if (this.downloadRequest != null) {
                this.downloadRequest.destroy();
                this.downloadRequest = null;
            }
        }

    }

    @Override
    protected final void doRetry(boolean shared) {
        if (Thread.currentThread() != App.getInstance().mainThreadController.getThread())
            throw new IllegalThreadStateException("Main thread expected");
        // The method is final, so the main-thread check and the error reset always happen;
        // subclasses customise retryDownload instead.
        myError = null;
        retryDownload(shared);
    }

    protected void retryDownload(boolean shared) {
        if (downloadRequest != null) {
            Logger.logSevere("doRetryDownload(), myDownloadRequest != null");
        }
        downloadFile(shared);
    }

    protected void downloadFile(boolean shared) {
        // The return value is ignored; a directory that already exists is fine.
        localDir.mkdirs();
        Uri uri = Uri.parse(url);
        final File targetFile = new File(localDir, uri.getLastPathSegment());
        // For example, target b.zip downloads into b.zip.download in the same directory.
        final File tempFile = new File(localDir, targetFile.getName() + ".download");
        // A partial file left by an earlier attempt is discarded, so the transfer starts from
        // empty.
        if (tempFile.exists()) {
            tempFile.delete();
        }

        // Sends one analytics event per attempt, retries included, labelled with the target file
        // name.
        App.getInstance().getTracker().send(
                new HitBuilders.EventBuilder()
                        .setCategory("download")
                        .setAction("file")
                        .setLabel(targetFile.getName())
                        .build()
        );

        // The monitor is notified before the access-lock check, so attempts blocked below are
        // still reported to it.
        DownloadsMonitor.getSharedInstance().notifyStart(url, constructionStack, myName, shared);

        // While internet access is locked, the task fails with id internetAccessLocked and no
        // request is built.
        if (InternetAccessLock.isAccessLocked()) {
            LoadError err = new LoadError("internetAccessLocked", RsLocale.localize("Update error"));
            errorFinish(err);
            return;
        }

        // The library writes into the temp file's directory under its name; the URL also serves as
        // the request tag.
        com.androidnetworking.common.ANRequest.DownloadBuilder b = com.androidnetworking.AndroidNetworking.download(url, tempFile.getParent(), tempFile.getName())
                .setTag(url)
                .setPriority(com.androidnetworking.common.Priority.MEDIUM);

        // Shared downloads carry the header manual: true.
        if (shared) {
            b.addHeaders("manual", "true");
        }

        downloadRequest = b
                .build();
        downloadRequest.setDownloadProgressListener(new DownloadProgressListener() {

            @Override
            public void onProgress(long l, long l1) {
                // A total of zero or less means the size is unknown; skipping the update avoids
                // dividing by it.
                if ((l1 <= 0)) return;
                if (myIsFinished) return;
                //noinspection UnnecessaryLocalVariable UnnecessaryLocalVariable
                float progress = l * 100.0f / l1;
                int units = Math.round(progress);
                progress(units, 100);
            }
        });
        downloadRequest.startDownload(new com.androidnetworking.interfaces.DownloadListener() {

            @Override
            public void onDownloadComplete() {
                downloadRequest.setDownloadProgressListener((DownloadProgressListener) null);
                Logger.log("onDownloadComplete(), myUri=" + url);
                // A cancelled task leaves the temp file in place; the next attempt deletes it.
                if (isCancelled()) return;
                // The rename moves the finished file into place; if it fails, the task ends with
                // an error instead.
                if (tempFile.renameTo(targetFile)) {
                    onDownloadSucceeded();
                } else {
                    log("downloadFile: ERROR renaming %s to %s", tempFile.getAbsolutePath(), targetFile.getAbsolutePath());
                    downloadRequest = null;
                    errorFinish(new LoadError(new RuntimeException("Error saving download file")));
                }
            }

            @Override
            public void onError(com.androidnetworking.error.ANError error) {
                downloadRequest.setDownloadProgressListener((DownloadProgressListener) null);
                if (error.getResponse() != null) {
                    error.getResponse().code();
                }
                Logger.log("onDownloadError(), error=" + error + ", myUri=" + url);
                String errorId = "loadError";
                String msg = RsLocale.localize("Network error");

                // Only the library's connectionError detail gets its own id, noConnection; the
                // user sees the same localized message either way.
                if ("connectionError".equals(error.getErrorDetail())) {
                    errorId = "noConnection";
                    msg = RsLocale.localize("Network error");
                }

                LoadError err = new LoadError(errorId, error, msg);
                err.setDetails("url=" + url);
                // Cleared before errorFinish, so doFinish has no request left to cancel.
                downloadRequest = null;
                errorFinish(err);
            }
        });

    }

    /**
     * Hook for subclasses that need to act on the renamed file before finishing; by default the
     * task simply completes.
     */
    protected void onDownloadSucceeded() {
        done();
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        String text = url;
        if (text.endsWith(".png") || text.endsWith(".jpg")) {
            int slashIndex = text.lastIndexOf("/");
            text = text.substring(slashIndex + 1);
        }
        return super.toString() + ", resource=" + text;
    }

    @Override
    protected void log(String format, Object... args) {
        // Each message goes to Logger under the Task tag, prefixed with the base description, and
        // then to the base log.
        Logger.logFormatted("Task", super.toString() + "::" + format, args);
        super.log(format, args);
    }

}
