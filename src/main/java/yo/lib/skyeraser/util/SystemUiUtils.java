/*
 * One static call that sets the window's system UI flags from a visible switch and a sticky
 * switch.
 */
package yo.lib.skyeraser.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows or hides the status and navigation bars of a window.
 */
public class SystemUiUtils {

    /**
     * Visible bars get the plain flags; hidden bars go fullscreen, immersive when sticky is set.
     */
    public static void applySystemUi(Activity activity, ViewGroup decorView, boolean visible, boolean sticky) {
        // Does nothing without an activity or a decor view.
        if (activity == null || decorView == null) return;
        int flags = View.SYSTEM_UI_FLAG_VISIBLE;
        if (!visible) {
            // The LAYOUT flags lay the content out as if the bars were gone, so it doesn't shift
            // when they come and go.
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (sticky) {
                // With sticky, a swipe shows the bars only for a while before they hide again;
                // without it, touching the screen brings them back.
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }
        decorView.setSystemUiVisibility(flags);
    }
}
