/*
 * A tile loader whose data is the image bytes, keyed by the TileKey it was created with.
 */
package yo.radar.tile.request;

import java.util.Locale;

import yo.radar.tile.TileKey;

public abstract class TileRequest extends TileLoader<byte[]> {
    protected final TileKey info;


    public TileRequest(TileKey info) {
        this.info = info;
    }




    public TileKey getInfo() {
        return info;
    }

    @Override
    public String toString() {
        // A null or zero-length array both count as having no data.
        boolean hasData = getData() != null && getData().length > 0;
        return String.format(Locale.US, "%s, success=%b, hasData=%b", info, getSuccess(), hasData);
    }
}
