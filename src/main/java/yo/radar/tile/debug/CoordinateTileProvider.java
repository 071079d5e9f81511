/*
 * Draws debug map tiles for Google Maps: each requested x, y, zoom gets a translucent image with
 * those three numbers in red and a black border along the tile edge. getTile looks the tile up in
 * a map keyed by the formatted coordinates. On a miss it renders the tile, stores it and returns
 * it, and later calls for the same coordinates return the stored tile. clear empties the map, so
 * the next requests redraw.
 */
package yo.radar.tile.debug;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import yo.radar.util.AppConfig;

/**
 * Puts coordinates on top of the tiles.
 */
public class CoordinateTileProvider implements TileProvider {

    /**
     * Keyed by formatCoords text such as "3, 5, 7"; a concurrent map so gets and puts from
     * different threads do not corrupt it.
     */
    private Map<String, Tile> tiles = new ConcurrentHashMap<>();

    @Override
    public Tile getTile(final int x, final int y, final int zoom) {
        final String key = formatCoords(x, y, zoom);
        Tile tile = tiles.get(key);
        if (tile == null) {
            tile = createTile(x, y, zoom);
            tiles.put(key, tile);
        }
        return tile;
    }

    private Tile createTile(final int x, final int y, final int zoom) {
        final Bitmap image = Bitmap.createBitmap(AppConfig.TILE_SIZE, AppConfig.TILE_SIZE, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(image);

        image.eraseColor(0x88FFFFFF);

        final Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAlpha(255);
        paint.setTextSize(20f);
        canvas.drawText(formatCoords(x,y,zoom), 100, 100, paint);

        paint.setColor(Color.BLACK);
        paint.setAlpha(255);
        paint.setStrokeWidth(2f);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawRect(0, 0, AppConfig.TILE_SIZE, AppConfig.TILE_SIZE, paint);

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect; the bitmap is recycled only
        // after its bytes have been copied out of the stream.
        image.compress(Bitmap.CompressFormat.PNG, 70, stream);
        final byte[] bitmapdata = stream.toByteArray();
        image.recycle();
        final Tile tile = new Tile(AppConfig.TILE_SIZE, AppConfig.TILE_SIZE, bitmapdata);
        return tile;
    }

    private static final String formatCoords(final int x, final int y, final int zoom) {
        return String.format("%d, %d, %d", x, y, zoom);
    }

    public void clear() {
        tiles.clear();
    }
}
