/*
 * A layout that holds the four location menu buttons and looks each one up by id once inflation
 * finishes. It also gives those buttons access to the NavigationFragment of its parent
 * NavigationView, which they use to redirect focus.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import yo.app.R;

public class LocationMenuView extends RelativeLayout {
    public LocationMenuButton deleteBetaButton;
    public LocationMenuButton upButton;
    public LocationMenuButton downButton;
    public LocationMenuButton deleteButton;

    public LocationMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These fields stay null until onFinishInflate runs. A view under one of these ids that is
        // not a LocationMenuButton makes the cast throw.
        deleteBetaButton = (LocationMenuButton)findViewById(R.id.delete_beta_button);
        upButton = (LocationMenuButton)findViewById(R.id.up_button);
        downButton = (LocationMenuButton)findViewById(R.id.down_button);
        deleteButton = (LocationMenuButton)findViewById(R.id.delete_button);
    }

    public NavigationFragment getNavigationFragment() {
        // The parent must be a NavigationView. The value returned is whatever that view's public
        // field holds, which may still be null.
        return ((NavigationView)getParent()).navigationFragment;
    }
}
