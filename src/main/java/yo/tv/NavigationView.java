/*
 * A RelativeLayout that carries a public reference to its NavigationFragment, which
 * LocationMenuView reads through getParent().
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class NavigationView extends RelativeLayout {
    public NavigationFragment navigationFragment;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
