/*
 * Checks that ZoomTileGenerator, asked for the same key as its source tile, returns a PNG tile. A
 * TILE_SIZE square of one opaque colour is PNG-encoded into TileData. generate gets the identical
 * key at zoom 6, so the whole source is the tile, and the result must start with the PNG
 * signature.
 */
package yo.radar.tile.repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import yo.radar.tile.RadarSource;
import yo.radar.tile.TileKey;
import yo.radar.tile.TimeMoment;

/**
 * Native graphics mode makes Bitmap, its pixels and PNG encoding real rather than stubbed, which
 * the byte check below depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomTileGeneratorTest {
    @Test
    public void aTileOfTheSourceZoomIsMadeFromTheWholeSource() {
        Bitmap source = Bitmap.createBitmap(TileData.TILE_SIZE, TileData.TILE_SIZE, Bitmap.Config.ARGB_8888);
        source.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect on the bytes.
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        TimeMoment moment = new TimeMoment(0L);
        TileData data = new TileData(new TileKey(34, 21, 6, moment, RadarSource.FORECA_EU_RADAR), png.toByteArray());

        TileData tile = new ZoomTileGenerator().generate(new TileKey(34, 21, 6, moment, RadarSource.FORECA_EU_RADAR), data);

        assertNotNull(tile);
        // The first four bytes of every PNG file: 0x89, then the letters P, N, G.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(tile.bytes, 4));
    }
}
