/*
 * Turns tile keys into requests for the configured radar source, hands them to a request queue and
 * tracks which are still outstanding. download records each request in pending under an
 * x_y_zoom_moment key and increments counter. The queue's completion callback, wired in setQueue,
 * reaches onDownloaded, which drops the entry, decrements counter and forwards the request to the
 * listener. setQueue and setFactory must be called before download, loadCapabilities or dispose,
 * since those use the queue and factory directly. At most one capabilities task runs at a time.
 */
package yo.radar.tile.repository;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.radar.foreca.model.ForecaCapabilities;
import yo.radar.tile.RadarSource;
import yo.radar.tile.TileKey;
import yo.radar.tile.request.RequestManager;
import yo.radar.tile.request.TileLoader;
import yo.radar.tile.request.TileLoaderFactory;
import yo.radar.tile.request.TileRequest;
import yo.radar.util.Logger;

public class TileDownloaderImpl implements TileDownloader {

    private TileDownloadListener listener;
    private RequestManager queue;
    /**
     * The key leaves out the provider, so tiles of the same place and moment share one slot
     * whatever the layer.
     */
    private Map<String, TileRequest> pending = new ConcurrentHashMap<>();
    private TileLoaderFactory factory;
    /**
     * Counts requests submitted but not yet completed; hasPending reads it.
     */
    private AtomicInteger counter = new AtomicInteger();
    private volatile boolean disposed;
    private RadarSource source = RadarSource.FORECA_PRECIP_FORECAST;
    private TileLoader capsTask;

    public void dispose() {
        disposed = true;
        listener = null;
        queue.release();
        pending.clear();
        counter.set(0);
    }

    private synchronized void onDownloaded(final TileRequest request) {

        // After dispose the queue is released and pending is empty, so late completions stop here.
        if (disposed) {
            return;
        }

        String key = keyOf(request.getInfo());
        // Completions with no pending entry are ignored, so counter is not decremented twice for
        // one key.
        if (!pending.containsKey(key)) {
            return;
        }

        pending.remove(key);

        counter.decrementAndGet();

        if (counter.get() < 0) {
            throw new RuntimeException("counter negative " + counter.get());
        }

        if (listener != null) {
            listener.onDownloaded(request);
        }
    }

    @Override
    public void download(TileKey tile) {
        // Moment and zoom come from the key and x and y go to the factory, while the layer is the
        // current source rather than the key's provider.
        final yo.radar.tile.TileRequest params = new yo.radar.tile.TileRequest(tile.getMoment(), tile.getZoom(), source);
        final TileRequest request = factory.createRequest(tile.getX(), tile.getY(), params);
        pending.put(keyOf(tile), request);

        counter.incrementAndGet();

        queue.submit(request);
    }

    @Override
    public boolean has(TileKey tile) {
        return pending.containsKey(keyOf(tile));
    }

    @Override
    public void setDownloadListener(TileDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadCapabilities(final TileListener capsListener) {
        // While a capabilities load is running, a repeat call registers its listener on that
        // task instead of starting a second load.
        boolean capsLoading = capsTask != null;
        Logger.logVerbose("TileDownloaderImpl", "loadCapabilities: capsLoading=%b", capsLoading);
        if (capsLoading) {
            final TileLoader runningTask = capsTask;
            runningTask.events.addOnce(new EventListener() {
                @Override
                public void onEvent(Event event) {
                    if (disposed) return;
                    capsListener.onLoaded((ForecaCapabilities) runningTask.getData());
                }
            });
            return;
        }

        capsTask = factory.createLoader(source);
        capsTask.events.addOnce(new EventListener() {
            @Override
            public void onEvent(Event event) {
                final ForecaCapabilities caps = (ForecaCapabilities) capsTask.getData();
                // Clearing capsTask before the disposed check lets a later call start a fresh load
                // even when this result is discarded.
                capsTask = null;
                if (disposed) return;
                capsListener.onLoaded(caps);
            }
        });

        capsTask.load();

    }

    private static String keyOf(TileKey p) {
        String moment = p.getMoment().toString();
        return String.format(Locale.US, "%d_%d_%d_%s", p.getX(), p.getY(), p.getZoom(), moment);
    }

    public void setSource(RadarSource source) {
        this.source = source;
    }

    public boolean hasPending() {
        return counter.get() > 0;
    }

    public void setQueue(RequestManager queue) {
        this.queue = queue;
        this.queue.setListener(new RequestManager.RequestListener() {
            @Override
            public void onTileLoaded(TileRequest request) {
                onDownloaded(request);
            }
        });
    }

    public void setFactory(TileLoaderFactory factory) {
        this.factory = factory;
    }
}
