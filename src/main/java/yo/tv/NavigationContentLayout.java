/*
 * A LinearLayout that hands its focus decisions to optional listeners. A focus search asks the
 * FocusSearchListener first and falls back to the default search when no listener is set or the
 * listener returns null. Requests to put focus inside the layout are answered entirely by the
 * ChildFocusListener when one is set. Each time a child takes focus, the framework's handling runs
 * first and the listener is told afterwards. Each listener slot holds one listener, so setting a
 * new one replaces the previous one.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class NavigationContentLayout extends LinearLayout {

    public static interface FocusSearchListener {
        /**
         * Return a view to override the search, or null to keep the default result.
         */
        View onFocusSearch(View view, int direction);
    }

    public static interface ChildFocusListener {

        void onChildFocus(View child, View focused);

        /**
         * The boolean returned here becomes the layout's answer to whether a descendant took
         * focus.
         */
        boolean onRequestFocusInDescendants(int direction, Rect previous);
    }
    
    private ChildFocusListener childFocusListener;
    private FocusSearchListener focusSearchListener;

    public NavigationContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // With a listener set, the default descendant search is skipped entirely, so the listener
        // must move focus itself if it wants any child focused.
        return childFocusListener != null
                ? childFocusListener.onRequestFocusInDescendants(direction, previouslyFocusedRect)
                : super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
                ;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // Super runs first so the focus chain is already updated when the listener is called.
        super.requestChildFocus(child, focused);
        if (childFocusListener != null)
            childFocusListener.onChildFocus(child, focused);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        if (focusSearchListener != null) {
            View result = focusSearchListener.onFocusSearch(focused, direction);
            // A null result is treated as no preference rather than as "no target".
            if (result != null) {
                return result;
            }
        }
        return super.focusSearch(focused, direction);
    }

    public void setOnFocusSearchListener(FocusSearchListener l) {
        focusSearchListener = l;
    }

    public void setOnChildFocusListener(ChildFocusListener l) {
        childFocusListener = l;
    }
}
