package yo.radar.tile;

public interface TileOverlayListener {

    /**
     * updateCount is the number of tiles updated for this moment and zoom.
     */
    void onTileUpdate(TimeMoment moment, int zoom, int updateCount);

    /**
     * Called when the overlay state changes in general.
     */
    void onChanged();
}
