/*
 * Converts a dimension resource from pixels to rounded dp; 30 px at density 2 gives 15.
 */
package yo.lib.android.util;

import android.content.res.Resources;

public class ResourceUtils {
    public static int getDimensionDp(Resources resources, int dimenId) {
        return Math.round((resources.getDimension(dimenId) / resources.getDisplayMetrics().density));
    }
}
