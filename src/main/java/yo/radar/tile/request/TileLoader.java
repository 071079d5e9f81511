/*
 * Base for asynchronous loaders that produce data of type T. A caller sets an executor and source,
 * then calls load. The implementation stores data, sets the success and finished flags, and
 * dispatches events to signal completion to listeners such as RequestManager.
 */
package yo.radar.tile.request;

import android.support.annotation.UiThread;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import rs.lib.event.Signal;
import yo.radar.tile.RadarSource;

public abstract class TileLoader<T> {

    /**
     * Completion signal; listeners read getSuccess and getData once it dispatches.
     */
    public Signal events = new Signal();
    private boolean success;
    private boolean finished;
    private T data;
    private Executor executor;
    protected RadarSource source;
    /**
     * Static, so one count is shared by every loader instance.
     */
    public static AtomicInteger counter = new AtomicInteger();

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean getSuccess() {
        return success;
    }
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Expected to be called on the UI thread, so slow work belongs on the executor.
     */
    @UiThread
    public abstract void load();

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public Executor getExecutor() {
        return executor;
    }

    public void setSource(RadarSource source) {
        this.source = source;
    }
}
