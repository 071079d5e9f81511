/*
 * Callback receiving each finished tile request, whether it succeeded or not.
 */
package yo.radar.tile.repository;

import yo.radar.tile.request.TileRequest;

public interface TileDownloadListener {

    void onDownloaded(TileRequest request);
}
