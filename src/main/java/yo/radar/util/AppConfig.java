/*
 * Holds static constants and two mutable statics. PADDING stays at 8 until init runs, so init must
 * get a Context before any touch area is measured.
 */
package yo.radar.util;

import android.content.Context;

/**
 * Radar settings: log tags, tile image size and paddings. init scales the touch padding to the
 * screen density.
 */
public class AppConfig {

    public static final String LOG_TAG = "Radar";

    /**
     * Pixel width and height of a tile image.
     */
    public static final int TILE_SIZE = 256;

    /**
     * Resolution asked of the NOAA image export.
     */
    public static final int DPI = 96;

    /**
     * Inset of the reload icon within a tile image: 64 px on a 256 px tile leaves a 128 px icon.
     */
    public static int iconPadding = 64;

    /**
     * Inset of a tile's touch area on screen, so touches on a tile border are not counted.
     */
    public static int PADDING = 8;

    public static void init(Context context) {
        // Density turns 8 dp into pixels: at density 2.0 PADDING becomes 16, at 1.5 it becomes 12.
        // A repeated call just recomputes it.
        PADDING = Math.round(8 * context.getResources().getDisplayMetrics().density);
    }
}
