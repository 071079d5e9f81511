/*
 * Receives the capabilities once a capabilities load completes.
 */
package yo.radar.tile.repository;

import yo.radar.foreca.model.ForecaCapabilities;

public interface TileListener {
    void onLoaded(ForecaCapabilities capabilities);
}
