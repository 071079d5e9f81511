package yo.radar.tile;

public interface TileOverlayListener {

    /**
     * momentCount is the number of time moments and momentIndex the index of moment among them.
     */
    void onTileUpdate(TimeMoment moment, int momentCount, int momentIndex);

    /**
     * Called when the overlay state changes in general.
     */
    void onChanged();
}
