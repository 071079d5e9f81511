// Stand-in for play-services-maps com.google.android.gms.maps.model.TileProvider (the served maps AAR needs AndroidX).
// The map asks it for the tile image at x/y/zoom; null means no tile for now.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
