/*
 * Computes a square thumbnail size in pixels from a dimension resource, resized so a horizontal
 * row shows a sensible partial last item. On tablets in landscape orientation it fits across the
 * full screen width, otherwise across the shorter screen side, minus twice the base content
 * margin.
 */
package yo.host.ui.landscape.thumb;

import android.content.Context;
import android.content.res.Configuration;

import rs.lib.ScreenInfo;
import rs.lib.util.DisplayUtil;

import yo.app.R;

public class ThumbnailSizer {
    public static int computeThumbSize(Context context) {
        int itemSizePx = Math.round(context.getResources().getDimension(R.dimen.organizer_horizontal_list_item_size));
        int[] screenHelper = DisplayUtil.getScreenSize(context);
        int screenWidth = screenHelper[0];
        int screenHeight = screenHelper[1];
        int w = Math.min(screenWidth, screenHeight);
        int itemMargin = context.getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2;
        int thumbSize;
        if (ScreenInfo.isTablet && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            thumbSize = fitSize(screenWidth - itemMargin, itemSizePx);
        }
        else {
            thumbSize = fitSize(w - itemMargin, itemSizePx);
        }

        return thumbSize;
    }

    // Adjusts the item size so the row does not end with a barely visible or almost complete item.
    private static int fitSize(int containerWidth, int itemSize) {
        // q is how many items fit, dr the visible fraction of the last one.
        float q = (float)containerWidth / (float)itemSize;
        float floor = (float) Math.floor(q);
        float dr = q % 1;
        int thumbSize;
        // E.g. width 1000, item 320: q 3.125, so 1000 / 3.375 gives 296 and the last item shows a
        // 0.375 share; item 270: q 3.70, so 1000 / 3.75 gives 267; item 300: q 3.33 keeps 300.
        if (dr < 0.25f) {
            thumbSize = Math.round((float) containerWidth / (floor + dr + 0.25f));
        } else if (dr > 0.75) {
            thumbSize = Math.round((float) containerWidth / (floor + dr - (dr - 0.75f)));
        }
        else {
            thumbSize = itemSize;
        }
        return thumbSize;
    }
}
