/*
 * A text label that scales through a FocusAnimator when it is selected, using a left-edge,
 * vertically centred pivot. With that pivot the text grows to the right from where it starts
 * rather than around its centre.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LocationNavigationTextView extends TextView {
    private boolean selected;
    private final FocusAnimator animator = new FocusAnimator(this, 1.4f, 120);

    {
        // Enlarge and amount are set before the first animate call, so that call already uses
        // them.
        animator.enlarge = true;
        animator.amount = 0.3f;
        animator.animate(false, true);
    }
    
    public LocationNavigationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The pivot is recomputed only when the bounds changed, so it tracks the measured height.
        if (changed) {
            setPivotX(0);
            setPivotY(getMeasuredHeight() / 2);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // The override ignores repeated values and never calls super, so the framework's own
        // selected state is not updated by this method.
        if (this.selected == selected)
            return;
        this.selected = selected;
        animator.animate(selected, false);
    }
}
