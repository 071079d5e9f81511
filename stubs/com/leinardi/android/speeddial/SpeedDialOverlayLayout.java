// Stand-in for the speed-dial library (com.leinardi.android:speed-dial), which is not served here: the overlay
// shown behind an open SpeedDialView; a tap on it closes the speed dial.
package com.leinardi.android.speeddial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SpeedDialOverlayLayout extends RelativeLayout {
    public SpeedDialOverlayLayout(Context context) {
        super(context);
    }

    public SpeedDialOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
