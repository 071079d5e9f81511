/*
 * Returns the dialog scale factor: 0.525 on tablets, otherwise 0.35.
 */
package yo.activity.guide;

import rs.lib.ScreenInfo;

public class DialogScale {
    public static float getScale() {
        return ((ScreenInfo.isTablet ? 1.5f : 1) * 0.35f);
    }

}
