// Stand-in for play-services-maps com.google.android.gms.maps.model.Tile (the served maps AAR needs AndroidX).
// A real value class: a tile image (encoded bytes) with its pixel size.
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
