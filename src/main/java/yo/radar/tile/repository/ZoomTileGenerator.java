/*
 * Makes a higher-zoom tile by cutting the matching square out of a lower-zoom tile's image and
 * scaling it up to full tile size. It also maps a key to its ancestor at a lower zoom, always
 * tagged FORECA_EU_RADAR.
 */
package yo.radar.tile.repository;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;

import yo.radar.tile.RadarSource;
import yo.radar.tile.TileKey;

public class ZoomTileGenerator implements TileGenerator {

    @Nullable
    @Override
    public TileData generate(TileKey target, TileData source) {

        final int sourceZoom = source.tile.getZoom();
        final int targetZoom = target.getZoom();

        if (targetZoom < sourceZoom || targetZoom < 1) {
            throw new RuntimeException("Invalid target zoom level");
        }

        final Bitmap bitmap = BitmapFactory.decodeByteArray(source.bytes, 0, source.bytes.length, null);
        TileData tile = null;

        if (bitmap == null) return null;

        // Example: source zoom 4, target zoom 6 and x 13 give factor 4 and a 64-pixel square; 13
        // mod 4 is 1, so left is 64.
        final int factor = 1 << (targetZoom - sourceZoom);
        final int subAreaSize = TileData.TILE_SIZE / factor;
        final int left = (target.getX() - (target.getX() / factor) * factor) * subAreaSize;
        final int top = (target.getY() - (target.getY() / factor) * factor) * subAreaSize;

        final Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, subAreaSize, subAreaSize);
        final Bitmap scaled = Bitmap.createScaledBitmap(cropped, TileData.TILE_SIZE, TileData.TILE_SIZE, false);

        // createScaledBitmap can return its input when no scaling is needed, so the crop is
        // recycled only when a new bitmap was made.
        if (cropped != scaled) cropped.recycle();

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (scaled.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
            tile = new TileData(target, stream.toByteArray());
        }

        scaled.recycle();
        return tile;
    }


    @Override
    public TileKey getParentCoordinates(TileKey key, int zoom) {
        final int factor = 1 << (key.getZoom() - zoom);
        // Integer division by 2 to the zoom difference, e.g. x 13 at zoom 6 maps to 3 at zoom 4.
        final int originX = key.getX() / factor;
        final int originY = key.getY() / factor;

        return new TileKey(originX, originY, zoom, key.getMoment(), RadarSource.FORECA_EU_RADAR);
    }

}
