/*
 * Holds tile data in one process-wide map and clears it when it ages past a keep time. Entries are
 * keyed by a string built from every key field, including moment, provider and type, so tiles of
 * different layers or times are kept apart. initTime marks when the current contents began.
 * setInitTime keeps or discards the cache by comparing a new start time with it. clearWhenExpired
 * starts a timer whose listener calls clearAll.
 */
package yo.radar.tile.repository;

import android.support.annotation.Nullable;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;
import yo.radar.tile.TileKey;
import yo.radar.util.Logger;

public class TileCacheImpl implements TileCache {
    private static final String TAG = "TileCacheImpl";

    private static TileCacheImpl instance;

    /**
     * Milliseconds; compared with differences between initTime values and with time elapsed since
     * initTime.
     */
    private long keepTime;

    /**
     * Zero means no start time yet; the first setInitTime then adopts its argument without checks.
     */
    private long initTime;

    private DelayTimer timer;

    private Map<String, TileData> entries = new ConcurrentHashMap<>();

    public static synchronized TileCacheImpl getInstance() {
        if (instance == null) {
            instance = new TileCacheImpl();
        }
        return instance;
    }

    private TileCacheImpl() {
    }

    @Nullable
    @Override
    public synchronized TileData get(TileKey key) {
        return entries.get(keyOf(key));
    }

    @Override
    public synchronized void put(TileData tile) {
        String key = keyOf(tile.tile);
        entries.put(key, tile);
    }

    @Override
    public void remove(TileKey key) {
        entries.remove(keyOf(key));
    }

    public static String keyOf(TileKey p) {
        return String.format(Locale.US, "%d_%d_%d_%s_%d_%d",
                p.getX(),
                p.getY(),
                p.getZoom(),
                p.getMoment().toString(),
                p.getProvider().getProvider(),
                p.getProvider().getType()
        );
    }

    public void setKeepTime(long keepTime) {
        Logger.logVerbose(TAG, "setTileCacheKeepTime: %d", TimeUnit.MILLISECONDS.toSeconds(keepTime));
        this.keepTime = keepTime;
    }

    public void setInitTime(long newInitTime) {
        Logger.logVerbose(TAG, "setInitTime: initTime=%d, prev=%d", newInitTime, initTime);
        if (initTime != 0) {
            // Example: keepTime 600000, initTime 1000 and new value 500000 give 499000 < 600000,
            // so the entries and the old initTime stay; a value of 700000 would clear everything
            // and adopt it.
            boolean cacheValid = (newInitTime - initTime) < keepTime;
            Logger.logVerbose(TAG, "setInitTime: cache valid=%b", cacheValid);
            if (cacheValid) {
                return;
            }
            clearAll();
        }

        this.initTime = newInitTime;
    }

    public long getInitTime() {
        return initTime;
    }

    public void cancelClear() {
        Logger.logVerbose(TAG, "cancelClear");
        if (timer != null) {
            Logger.logVerbose(TAG, "cancelClear: stopping timer");
            timer.stop();
            timer.onTick.remove(expiryListener);
            timer = null;
        }

    }

    public void clearWhenExpired() {
        final long elapsed = System.currentTimeMillis() - initTime;
        final long remaining = keepTime - elapsed;

        if (remaining <= 0) {
            Logger.logVerbose(TAG, "clearWhenExpired: clearing now ...");
            clearAll();
            return;
        }
        // If initTime is now or later, elapsed is not positive and the full keepTime is used;
        // otherwise keepTime 600000 and elapsed 200000 schedule the clear in 400000 ms.
        long fireIn = elapsed > 0 ? remaining : keepTime;
        Logger.logVerbose(TAG, "clearWhenExpired: clear after %d sec", TimeUnit.MILLISECONDS.toSeconds(fireIn));
        timer = new DelayTimer(fireIn, 1);
        timer.onTick.add(expiryListener);
        timer.start();

    }

    public void clearAll() {
        Logger.logVerbose(TAG, "clearCacheAndCancelTimer: items=%d", entries.size());
        // Stopping the timer first keeps a scheduled tick from clearing entries added later.
        cancelClear();
        entries.clear();
    }

    public void removeMatching(TileEntryFilter filter) {
        // ConcurrentHashMap iterators tolerate removal during the loop, so matching entries can be
        // removed while iterating.
        for (final String id : entries.keySet()) {
            if (filter.matches(entries.get(id))) {
                entries.remove(id);
            }
        }

    }

    public int size() {
        return entries.size();
    }


    private EventListener expiryListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            clearAll();
        }
    };

    public interface TileEntryFilter {
        boolean matches(TileData entry);
    }

}
