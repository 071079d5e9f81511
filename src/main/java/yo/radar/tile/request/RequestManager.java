/*
 * Starts tile requests on a shared fixed pool of six threads and forwards each finished request to
 * one RequestListener. submit attaches a one-shot completion listener, gives the request the pool,
 * and calls load. A SerialExecutor over the same pool is handed out for work that must run one
 * task at a time. cancelAll drops queued work and in-flight network calls, and release does that,
 * then shuts the pool down and ignores later completions.
 */
package yo.radar.tile.request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.radar.util.AppConfig;
import yo.radar.util.Logger;

public class RequestManager {


    public static final String TAG = AppConfig.LOG_TAG + "::RequestManager";

    private boolean verbose = false;
    private final ThreadPoolExecutor executor;
    private RequestListener listener;

    private final ArrayBlockingQueue<String> pendingKeys;
    private final Map<String, List<TileLoader>> loadersByKey;
    private int pendingCount = 0;
    private final SerialExecutor serialExecutor;
    private boolean paused;
    private int maxConcurrent = 2;
    /**
     * Volatile because completions may arrive on other threads after release.
     */
    private volatile boolean released;

    public RequestManager() {
        // Holds up to 8000 waiting tasks in fair FIFO order; with core and max both at 6, extra
        // work waits here instead of adding threads, and a full queue makes the pool reject new
        // tasks.
        ArrayBlockingQueue<Runnable> pendingTasks = new ArrayBlockingQueue<>(8000, true);
        pendingKeys = new ArrayBlockingQueue<>(100, true);
        loadersByKey = new HashMap<>();
        executor = new ThreadPoolExecutor(6, 6, 30, TimeUnit.SECONDS, pendingTasks);

        serialExecutor = new SerialExecutor(executor);
    }

    public void submit(final TileRequest request) {
        // Fires once, when the request dispatches its events at completion, and reports the
        // request's own success flag.
        request.events.addOnceListener(new EventListener() {
            @Override
            public void onEvent(Event event) {
                onRequestFinished(request.getSuccess(), request);
            }
        });

        // The executor is set before load() so the request has it when loading starts.
        request.setExecutor(executor);
        request.load();
    }

    public synchronized void cancelAll() {
        Logger.logVerbose(TAG, "cancelAll: ");
        // Cancels network calls made through the AndroidNetworking library, then drops tasks still
        // waiting in the pool queue; tasks already running keep going.
        com.androidnetworking.AndroidNetworking.cancelAll();
        executor.getQueue().clear();
        pendingKeys.clear();
        loadersByKey.clear();

    }

    public void onRequestFinished(boolean success, final TileRequest request) {

        log("onRequestFinished: success=%b, request=%s", success, request);
        // After release, late completions are dropped and neither marked finished nor passed to
        // the listener.
        if (released) {
            return;
        }
        request.setFinished(true);
        if (listener != null) {
            listener.onTileLoaded(request);
        }
    }


    private void log(String text, Object ... args) {
        if (verbose && !paused) {
        }
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    public SerialExecutor getSerialExecutor() {
        return serialExecutor;
    }

    public void release() {
        // The flag is set before cancelling so that any callbacks triggered during shutdown are
        // ignored; shutdown() lets running tasks end but accepts no new ones.
        this.released = true;

        cancelAll();
        executor.shutdown();
        listener = null;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }





    public interface  RequestListener {
        void onTileLoaded(TileRequest request);
    }


}
