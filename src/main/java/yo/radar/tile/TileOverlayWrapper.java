/*
 * Wraps a Google Maps TileOverlay and tracks, on the main thread, which tile positions are
 * currently loaded and whether the overlay's tile cache must be cleared. addTile and removeTile
 * update a map of tiles keyed by x_y_zoom. Removing a tile after the overlay has been shown sets
 * needsReset. The next show() then calls reset(), which clears the overlay's cache so Maps asks
 * the tile provider for fresh tiles.
 */
package yo.radar.tile;

import android.support.annotation.UiThread;

import com.google.android.gms.maps.model.TileOverlay;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import rs.lib.util.CoreUtil;
import yo.radar.util.AppConfig;
import yo.radar.util.Logger;

public class TileOverlayWrapper {

    private static final String TAG = AppConfig.LOG_TAG + "::TileOverlayWrapper";
    private TileOverlay overlay;
    private boolean needsReset;
    /**
     * Keyed by keyOf, so tile keys with the same x, y and zoom but different moments occupy a
     * single entry.
     */
    private Map<String, TileKey> tilesByKey = new HashMap<>();
    private boolean tilesEmpty;
    /**
     * Set once show() first makes the overlay visible. Nothing in this class clears it again, even
     * when setVisible(false) hides the overlay.
     */
    private boolean shown;

    public TileOverlayWrapper(TileOverlay overlay) {
        this.overlay = overlay;
    }

    public void setVisible(boolean visible) {
        if(overlay.isVisible() != visible) {
            overlay.setVisible(visible);
        }
    }

    public void remove() {
        overlay.remove();
    }

    public void setNeedsReset(boolean needsReset) {
        this.needsReset = needsReset;
    }

    public boolean isNeedsReset() {
        return needsReset;
    }

    public boolean isVisible() {
        return overlay.isVisible();
    }

    public boolean isTilesEmpty() {
        return tilesEmpty;
    }

    public void setTilesEmpty(boolean tilesEmpty) {
        this.tilesEmpty = tilesEmpty;
    }

    /**
     * Replaces any earlier key at the same position and clears the empty flag.
     */
    public void addTile(TileKey tileKey) {
        tilesByKey.put(keyOf(tileKey), tileKey);
        tilesEmpty = false;
    }

    @UiThread
    public void removeTile(TileKey tile) {
        CoreUtil.assertMainThread();


        // Taken before the removal, so the reset is requested only when a tile actually existed
        // before this call.
        boolean hadTiles = !tilesByKey.isEmpty();

        tilesByKey.remove(keyOf(tile));

        // mark overlay as empty when no tiles are left
        if(tilesByKey.isEmpty()) {
            tilesEmpty = true;
        }

        if(shown && hadTiles) {
            setNeedsReset(true);
        }
    }

    // custom tile key built from tile coordinates
    public static String keyOf(TileKey tileKey) {
        // For example, x=3, y=5, zoom=7 gives "3_5_7".
        return String.format(Locale.US, "%d_%d_%d", tileKey.getX(), tileKey.getY(), tileKey.getZoom());
    }

    /**
     * Makes the overlay visible if it is hidden and runs any pending reset. A pending reset is
     * applied even when the overlay was already visible.
     */
    @UiThread
    public void show() {
        CoreUtil.assertMainThread();

        boolean needsReset = isNeedsReset();
        boolean visible = isVisible();
        Logger.logVerbose(TAG, "show: visible=%b, needsReset=%b", visible, needsReset);
        if(!visible) {
            setVisible(true);
            shown = true;
        }

        if(needsReset)
            reset();
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Clears the overlay's tile cache so Maps asks the tile provider for tiles again, then clears
     * the pending-reset flag.
     */
    @UiThread
    public void reset() {
        CoreUtil.assertMainThread();
        Logger.logVerbose(TAG, "reset");
        overlay.clearTileCache();
        setNeedsReset(false);
    }
}
