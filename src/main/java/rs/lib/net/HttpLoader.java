/*
 * Downloads the body at a URL into memory on a new background thread and reports each stage as an
 * event. Every dispatch passes the thread controller captured at construction. load() must run on
 * the main thread, after setStack and setTag. It notifies the downloads monitor, bumps the thread
 * counters and starts loaderTask. The task dispatches onLoaderStart, checks InternetAccessLock and
 * executes the request with the shared static client. A successful body is copied into data
 * through copyStream, which dispatches onLoaderProgress per chunk, and then onLoaderComplete
 * follows. Any failure becomes onLoaderIOError.
 */
package rs.lib.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import com.crashlytics.android.Crashlytics;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rs.lib.LoadError;
import rs.lib.App;
import rs.lib.Logger;
import rs.lib.app.ThreadManager;
import rs.lib.app.ThreadController;
import rs.lib.event.EventDispatcher;
import rs.lib.util.CoreUtil;

public final class HttpLoader extends EventDispatcher {
    private String url;
    /**
     * Running total of body bytes copied by copyStream, sent in every progress event.
     */
    private int bytesRead;
    private String tag;
    /**
     * Required before load(), which hands it to DownloadsMonitor.notifyStart together with tag and
     * ignoreCache.
     */
    private Exception stack;
    private byte[] data;
    /**
     * Taken from the response body's declared length; OkHttp reports -1 when the length is
     * unknown, so progress events then carry -1.
     */
    private int contentLength;
    private boolean ignoreCache;
    /**
     * Captured in the constructor, so events go to the controller of the creating thread rather
     * than to the worker thread.
     */
    private final ThreadController threadController;

    /**
     * One client shared by every loader and by OkHttpUtil, built once in the static initializer
     * below.
     */
    private static OkHttpClient httpClient;
    /**
     * When true, every request waits 5000 ms on the worker thread before it executes.
     */
    private static boolean simulateSlowNetwork = false;
    private final Runnable loaderTask;

    public HttpLoader() {
        this.threadController = ThreadManager.current();

        this.loaderTask = new Runnable() {
            @Override
            public void run() {
                try {
                    {
                        // Start is reported before the lock check, so listeners see onLoaderStart
                        // even when the very next step ends in an error.
                        HttpLoader.this.dispatchEvent(new LoaderEvent("onLoaderStart"), threadController);
                    }

                    // The lock is read on the worker thread at run time, not when load() was
                    // called.
                    if (InternetAccessLock.isAccessLocked()) {
                        dispatchError(new LoadError("internetAccessLocked", "Update error"));
                        return;
                    }

                    Request.Builder builder = new Request.Builder();

                    try {
                        String url = HttpLoader.this.url;
                        // A null url throws NullPointerException, which neither the
                        // IllegalArgumentException catch nor the outer InterruptedException catch
                        // handles, so it ends the worker thread without an error event.
                        if (url == null) {
                            throw new NullPointerException();
                        }
                        builder.url(url);
                    } catch (IllegalArgumentException e) {
                        // OkHttp's Builder.url rejects strings that are not valid HTTP or HTTPS
                        // URLs with IllegalArgumentException; the offending URL is recorded with
                        // the exception before the error event.
                        Crashlytics.setString("myUrl", HttpLoader.this.url);
                        Crashlytics.logException(e);
                        HttpLoader.this.dispatchEvent(new LoaderEvent("onLoaderIOError", new LoadError(e)), threadController);
                        return;
                    }

                    Request request = builder.build();

                    if (simulateSlowNetwork) {
                        // An interrupt during this sleep is caught by the outer handler and
                        // rethrown as RuntimeException.
                        Thread.sleep(5000);
                    }

                    try {
                        OkHttpClient client = httpClient;
                        if (client == null) {
                            throw new NullPointerException();
                        }

                        Response response = client.newCall(request).execute();
                        if (response == null) {
                            logFormatted("response null");
                            LoadError loadError = new LoadError("error", "response null");
                            HttpLoader.this.dispatchEvent(new LoaderEvent("onLoaderIOError", loadError), threadController);
                            return;
                        }

                        handleResponse(response);
                    } catch (SocketTimeoutException e) {
                        Logger.log("timeout error...\n" + e);
                        HttpLoader.this.dispatchEvent(new LoaderEvent("onLoaderIOError", new LoadError(e)), threadController);
                    } catch (IOException e) {
                        logFormatted("error=%s", e);
                        HttpLoader.this.dispatchEvent(new LoaderEvent("onLoaderIOError", new LoadError(e)), threadController);
                    } catch (Exception e) {
                        logFormatted("error=%s", e);
                        HttpLoader.this.dispatchEvent(new LoaderEvent("onLoaderIOError", new LoadError(e)), threadController);
                    }
                    // Balances the running-thread increment made in load() once the request path
                    // has been tried.
                    Logger.runningLoadThreadCount += -1;

                } catch (InterruptedException t) {
                    throw new RuntimeException(t);
                }
            }

            // Reads the whole body on success and reports completion; a non-2xx status closes the
            // response and reports an error carrying the code.
            private void handleResponse(Response response) {
                InputStream input = null;
                ByteArrayOutputStream output = null;

                int code = -1;
                boolean successful = false;
                try {
                    code = response.code();
                    successful = response.isSuccessful();
                    logFormatted("response code=%d, successful=%b", code, successful);
                    if (successful) {
                        ResponseBody responseBody = response.body();
                        if (responseBody == null) {
                            throw new NullPointerException();
                        }

                        long length = responseBody.contentLength();
                        logFormatted("response contentLength=%d", length);
                        // Narrowed to int; a 10000-byte body gives 10000, and an unknown length
                        // stays -1.
                        HttpLoader.this.contentLength = (int) length;
                        input = new BufferedInputStream(response.body().byteStream());
                        output = new ByteArrayOutputStream();
                        // Blocks until end of stream. Each read returns at most 4096 bytes, so a
                        // 10000-byte body yields at least three progress events, the last with
                        // bytesRead 10000.
                        copyStream(input, output);
                        // data is stored before onLoaderComplete, so listeners can call getData()
                        // from the completion handler.
                        HttpLoader.this.data = output.toByteArray();
                        logFormatted("reading response data finished");
                        HttpLoader.this.dispatchEvent(new LoaderEvent("onLoaderComplete"), threadController);
                    } else {
                        // Closing releases the connection; a 404, for example, is reported as
                        // "Http error: code=404".
                        response.close();
                        dispatchError(new Exception("Http error: code=" + code));
                    }
                } catch (IOException ioe) {
                    logFormatted("handle response error=%s", ioe);
                    HttpLoader.this.dispatchEvent(new LoaderEvent("onLoaderIOError", new LoadError(ioe)), threadController);
                } finally {
                    // Closing the input closes the response body stream and so releases the
                    // connection; close failures are swallowed so they cannot replace the event
                    // already sent.
                    if (input != null) try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                    if (output != null) try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            private void dispatchError(Exception error) {
                HttpLoader.this.dispatchEvent(new LoaderEvent("onLoaderIOError", new LoadError(error)), threadController);
            }

            private void logFormatted(String messageFormat, Object... args) {
            }
        };
    }

    /**
     * Throws IllegalThreadStateException unless called on the main thread controller's thread.
     */
    public void load(String url) {
        if (!(App.getInstance().mainThreadController.getThread() == Thread.currentThread())) {
            throw new IllegalThreadStateException("Main thread expected");
        }
        this.url = url;
        // Listeners on the shared downloads monitor hear about the download before the worker
        // thread exists.
        DownloadsMonitor eventBus = DownloadsMonitor.getSharedInstance();
        if (eventBus == null) {
            throw new NullPointerException();
        }
        // The stack and the tag must be set before load(); if either is null, a
        // NullPointerException is thrown before any thread starts.
        Exception stack = this.stack;
        if (stack == null) {
            throw new NullPointerException();
        }
        String tag = this.tag;
        if (tag == null) {
            throw new NullPointerException();
        }
        eventBus.notifyStart(url, stack, tag, this.ignoreCache);
        Logger.totalLoadThreadCount++;
        Logger.runningLoadThreadCount++;
        try {
            new Thread(this.loaderTask).start();
        } catch (OutOfMemoryError ex) {
            throw new RuntimeException("Looks like too many download threads, running=" + Logger.runningLoadThreadCount + ", total=" + Logger.totalLoadThreadCount + "\n" + Logger.memoryUsage() + "\ncaused by " + CoreUtil.getStackTraceString(ex));
        }
    }

    private void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        while (true) {
            int n = input.read(buffer);
            // read returns -1 only at end of stream; any other count, even zero, is written and
            // reported.
            if (n != -1) {
                this.bytesRead += n;
                if (output == null) {
                    throw new NullPointerException();
                }
                output.write(buffer, 0, n);
                dispatchEvent(new LoaderEvent("onLoaderProgress", this.bytesRead, this.contentLength), this.threadController);
            } else {
                return;
            }
        }
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setStack(Exception stack) {
        this.stack = stack;
    }

    public void setIgnoreCache(boolean ignoreCache) {
        this.ignoreCache = ignoreCache;
    }

    /**
     * Null until a successful response has been fully read.
     */
    public byte[] getData() {
        return this.data;
    }

    public static OkHttpClient getSharedClient() {
        return httpClient;
    }

    public void reset() {
    }

    /**
     * Static accessors for the shared client and the slow-network flag, reached through the
     * companion field.
     */
    public static final class Companion {
        private Companion() {
        }

        public final OkHttpClient getClient() {
            return HttpLoader.httpClient;
        }

        public final boolean isSimulateSlowNetwork() {
            return HttpLoader.simulateSlowNetwork;
        }
    }

    public static final HttpLoader.Companion companion = new HttpLoader.Companion();

    // Shared client for all loaders; request logging is turned off.
    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        com.androidnetworking.interceptors.HttpLoggingInterceptor httpLogLevel = new com.androidnetworking.interceptors.HttpLoggingInterceptor(RequestLogger.instance);
        httpLogLevel.setLevel(com.androidnetworking.interceptors.HttpLoggingInterceptor.Level.NONE);
        // All three timeouts are 10 seconds; exceeding any of them raises the
        // SocketTimeoutException handled in the worker.
        builder.connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(httpLogLevel)
                .writeTimeout(10, TimeUnit.SECONDS);
        httpClient = builder.build();
    }
}
