/*
 * Starts tile downloads, reports finished ones to one listener, and loads layer capabilities.
 */
package yo.radar.tile.repository;

import yo.radar.tile.TileKey;

public interface TileDownloader {

    void loadCapabilities(TileListener listener);

    void setDownloadListener(TileDownloadListener downloadListener);

    void download(TileKey tile);

    boolean has(TileKey tile);
}
