/*
 * Answers map tile requests from a cache, from scaled lower-zoom tiles and from downloads, and
 * pushes finished tiles to one update listener. getTile returns an exact cached tile if there is
 * one. Otherwise it enlarges the nearest cached lower-zoom parent or falls back to a loading
 * placeholder, and in both cases starts a download. Finished downloads return through the
 * downloader's listener into onDownloadFinished, which stores the result and calls
 * listener.onTileReady. Cache, generator, downloader, listener and placeholder bytes must be set
 * before tiles are requested.
 */
package yo.radar.tile.repository;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import yo.radar.foreca.model.ForecaCapabilities;
import yo.radar.tile.TileKey;
import yo.radar.tile.request.TileRequest;
import yo.radar.util.AppConfig;
import yo.radar.util.Logger;

public class TileRepository {



    private static final String TAG = AppConfig.LOG_TAG + "::TileRepository";

    private TileCache cache;

    private TileGenerator generator;

    private TileDownloader downloader;

    private TileUpdateListener listener;

    private byte[] loadingTileBytes;

    private byte[] errorTileBytes;

    private ForecaCapabilities capabilities;

    /**
     * Lower bound for the parent-tile search in findSmallerCachedTile.
     */
    private int minZoom = 4;

    private int maxZoom = 9;

    private boolean disposed;

    private boolean debugLogging = Logger.enabled;

    /**
     * When true, finished downloads that land on an even millisecond, about half of them, are
     * turned into errors.
     */
    private boolean simulateFailures=false;

    /**
     * When true, cached tiles are reported as errors instead of being returned.
     */
    private boolean offline=false;

    public TileData getCached(TileKey p) {
        return cache.get(p);
    }

    public void removeFromCache(TileKey p) {
        cache.remove(p);
    }

    @NonNull
    public void requestTile(TileKey p, TileUpdateListener l) {
        // l is called only when the tile is ready at once; a tile that becomes ready later goes to
        // the listener set by setListener instead.
        TileData result = getTile(p);
        if (result != null && result.state == 2) {
            l.onTileReady(result);
        }
    }

    @NonNull
    public TileData getTile(TileKey key) {

        TileData finalTile = null;

        final TileData cachedTile = this.cache.get(key);
        final boolean exactMatchIsCached = cachedTile != null;

        if (exactMatchIsCached) {
            if (!offline) {
                // The cache key includes the provider, so a mismatch here is treated as a fatal
                // inconsistency.
                if (cachedTile.tile.getProvider() != key.getProvider()) {
                    throw new Error("Found tile from other layer!!!");
                }
                return cachedTile;
            } else {
                // Offline, a cached tile is hidden behind a fresh error tile that is not stored.
                return new TileData(key, 3, errorTileBytes);
            }
        }

        // See if there's a smaller cached tile to generate from
        final TileKey smallerCachedTile = findSmallerCachedTile(key);
        final boolean hasSmallerTile = smallerCachedTile != null;

        if (hasSmallerTile) {
            logDebug("getTile: generating tile from: %s", smallerCachedTile);
            // The generated tile has state 2, so once stored it counts as ready and later getTile
            // calls return it without downloading; the download started below can still replace it
            // with a ready downloaded tile.
            final TileData generated = generator.generate(key, cache.get(smallerCachedTile));
            if (generated != null) {
                finalTile = generated;
            } else {
                logWarning("getTile: problem creating zoomed tile %s for %s", key);
            }
        }

        if (key.getZoom() <= 6) {
            downloadTile(key);
            if (finalTile == null) {
                finalTile = new TileData(key, 1, loadingTileBytes);
            }
        } else {
            downloadTile(key);

            if (finalTile == null) {
                finalTile = new TileData(key, 1, loadingTileBytes);
            }
        }

        if (finalTile == null) {
            logWarning(String.format("getTile: tile null: %s, hasSmallerTile=%b, isDownloading=%s", key,
                    hasSmallerTile,
                    true));

            finalTile = new TileData(key, 3, errorTileBytes);
        }

        storeTile(finalTile);

        return finalTile;
    }

    private synchronized void downloadTile(TileKey tile) {

        // Skips keys already in flight, so repeated getTile calls before completion submit a
        // single download.
        if (downloader.has(tile)) {
            return;
        }

        logDebug("downloadTile: %s", tile);
        listener.onTileMissing(tile);
        downloader.download(tile);
    }

    private TileKey findSmallerCachedTile(final TileKey p) {
        if (p == null) {
            return null;
        }

        final int zoom = p.getZoom();

        // Tries each lower zoom nearest first; the test runs before the decrement, so key zoom 7
        // with minZoom 4 checks parents at zoom 6, 5, 4 and 3.
        for (int z = p.getZoom(); z-- >= minZoom; ) {
            final TileKey s = generator.getParentCoordinates(p, z);
            final TileData cached = cache.get(s);

            if (cached != null) {
                return s;
            }
        }

        return null;
    }

    // ==============================================================
    // Downloader
    // ==============================================================


    public void setCache(TileCache cache) {
        this.cache = cache;
    }

    public void setGenerator(TileGenerator generator) {
        this.generator = generator;
    }

    public void setDownloader(TileDownloader downloader) {

        if (this.downloader != null) {
            // Detaching the old downloader keeps its late completions from reaching this
            // repository.
            this.downloader.setDownloadListener(null);
        }

        this.downloader = downloader;

        if (this.downloader != null) {
            this.downloader.setDownloadListener(new TileDownloadListener() {
                @Override
                public void onDownloaded(TileRequest request) {
                    onDownloadFinished(request);
                }
            });
        }
    }

    private void onDownloadFinished(final TileRequest request) {

        boolean success = request.getSuccess();
        final byte[] bytes = request.getData();
        boolean hasBytes = bytes != null && bytes.length > 0;

        // A reported success with no bytes counts as a failure, so an empty image is never stored
        // as ready.
        if (success && !hasBytes) {
            success = false;
        }

        logDebug("onDownloadFinished: %s", request);

        byte[] finalBytes = bytes;

        if (!success) {

            finalBytes = errorTileBytes;

        }

        if (simulateFailures && (System.currentTimeMillis() % 2 == 0)) {
            finalBytes = errorTileBytes;
            success = false;
        }


        // The constructor sets state 2; the branch below overrides it, and only successful tiles
        // get a timestamp.
        final TileData result = new TileData(request.getInfo(), finalBytes);

        // if tile not found use error state
        if (success) {
            result.timestamp = System.currentTimeMillis();
            result.state = 2;
        } else {
            result.state = 3;
        }

        storeTile(result);

        if (listener != null) {
            listener.onTileReady(result);
        }
    }

    private synchronized void storeTile(TileData result) {

        final TileData cached = cache.get(result.tile);
        boolean cacheHasTile = cached != null;
        boolean bothReady = cacheHasTile && result.state == 2 && cached.state == result.state;

        // A ready cached tile is only replaced by another ready tile
        if (!cacheHasTile || bothReady || cached.state != 2) {
            cache.put(result);
        }
    }

    // ==============================================================
    // Settings
    // ==============================================================

    public void setLoadingTileBytes(byte[] loadingTileBytes) {
        this.loadingTileBytes = loadingTileBytes;
    }

    public void setErrorTileBytes(byte[] errorTileBytes) {
        this.errorTileBytes = errorTileBytes;
    }

    public void setListener(TileUpdateListener listener) {
        this.listener = listener;
    }

    // ==============================================================
    // Request data for capabilities
    // ==============================================================

    @UiThread
    public void loadCapabilities(final CapabilitiesListener capabilitiesListener) {
        downloader.loadCapabilities(new TileListener() {
            @Override
            public void onLoaded(ForecaCapabilities capabilities) {

                // Results arriving after shutdown are dropped without updating capabilities or
                // calling back.
                if (disposed) return;

                setCapabilities(capabilities);
                capabilitiesListener.onCapabilities(capabilities);
            }
        });
    }

    private void setCapabilities(ForecaCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    // ==============================================================
    // Cleanup
    // ==============================================================

    public void shutdown() {
        disposed = true;
    }

    // ==============================================================
    // Etc
    // ==============================================================

    public boolean isReady(TileKey key) {
        final TileData tile = getCached(key);
        // False both for absent tiles and for cached loading or error tiles.
        return tile != null && tile.state == 2;
    }

    public ForecaCapabilities getCapabilities() {
        return capabilities;
    }

    private void logDebug(String s, Object... args) {
        if (debugLogging) {
            Logger.logVerbose(TAG, s, args);
        }
    }

    private void logWarning(String s, Object... args) {
        if (debugLogging) {
            Logger.logError(TAG, s, args);
        }
    }

    public interface CapabilitiesListener {
        void onCapabilities(ForecaCapabilities capabilities);
    }
}
