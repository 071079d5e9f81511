/*
 * Static helpers for dp and px conversion by the display density, and for signed offsets that
 * follow a view's layout direction; isContainerRtl supplies the rtl flag that computeTranslation
 * takes.
 */
package yo.lib.android.util;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Pixel and dp conversions, and positions that follow the layout direction: in a right-to-left
 * layout offsets count leftward, so sums come out negative.
 */
public class ViewUtils {

    public static int dpToPx(Context context, float dp) {
        // Rounded to the nearest pixel: at density 2.75, 10 dp is 27.5 and becomes 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Same as dpToPx, for an int dp.
     */
    public static int toPx(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static int toDp(Context context, int px) {
        // Float division, then rounding: 28 px at density 2.75 is 10.18, giving 10 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(Context context, int px) {
        return toDp(context, px);
    }

    /**
     * The dimension resource in dp.
     */
    public static int getDimension(Context context, int dimenId) {
        return ResourceUtils.getDimensionDp(context.getResources(), dimenId);
    }

    public static int dimenToDp(Context context, int dimenId) {
        return ResourceUtils.getDimensionDp(context.getResources(), dimenId);
    }

    public static boolean isRtl(View view) {
        return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The sum of the values, negated in a right-to-left layout.
     */
    public static int directionalSum(boolean rtl, int[] values) {
        int sum = 0;
        for (int v : values) sum += v;
        // The sum is negated, not each value: rtl with {8, 16} gives -24.
        return rtl ? -sum : sum;
    }

    public static float directionalAdd(boolean rtl, float a, float b) {
        // Like directionalSum for two floats: rtl with 4 and 6 gives -10.
        return rtl ? -(a + b) : a + b;
    }

    /**
     * The layout direction of the container, for computeTranslation.
     */
    public static boolean isContainerRtl(View container) {
        return isRtl(container);
    }

    /**
     * A translationX made of the given offsets in the container's layout direction.
     */
    public static int computeTranslation(boolean rtl, int... values) {
        return directionalSum(rtl, values);
    }
}
