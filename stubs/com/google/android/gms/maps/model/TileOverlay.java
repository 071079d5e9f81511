// Stand-in for play-services-maps com.google.android.gms.maps.model.TileOverlay (the served maps AAR needs AndroidX).
// Plain host part: while visible, the stand-in GoogleMap asks the provider for the tiles in view and keeps
// what it returns here as the drawn tiles, as the real map caches them until clearTileCache().
package com.google.android.gms.maps.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TileOverlay {
    private final TileOverlayOptions options;
    private final Runnable redraw;
    private final Map<String, Tile> drawnTiles = new ConcurrentHashMap<>();
    private volatile boolean visible;
    private volatile boolean removed;

    /** Made by the stand-in GoogleMap; redraw asks it to fetch the tiles in view. */
    public TileOverlay(TileOverlayOptions options, Runnable redraw) {
        this.options = options;
        this.redraw = redraw;
        this.visible = options.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) redraw.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        removed = true;
        drawnTiles.clear();
    }

    public void clearTileCache() {
        drawnTiles.clear();
        if (visible) redraw.run();
    }

    /**
     * This is not in the real TileOverlay, which has no removed flag and no getter for its tile
     * provider.
     */
    public boolean isRemoved() {
        return removed;
    }

    public TileProvider getTileProvider() {
        return options.tileProvider;
    }

    public float getTransparency() {
        return options.transparency;
    }

    /** Stand-in only: the tile drawn at x/y/zoom, or null. */
    public Tile getDrawnTile(int x, int y, int zoom) {
        return drawnTiles.get(key(x, y, zoom));
    }

    /** Stand-in only: the drawn tiles by "x_y_zoom". */
    public Map<String, Tile> getDrawnTiles() {
        return drawnTiles;
    }

    public static String key(int x, int y, int zoom) {
        return x + "_" + y + "_" + zoom;
    }
}
