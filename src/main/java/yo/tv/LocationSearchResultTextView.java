/*
 * A search-result label that scales when selected, with its pivot on the left edge and vertically
 * centred. It has the same behaviour as the location navigation label, but its animator is
 * configured with 1.2f and an amount of 0.2.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LocationSearchResultTextView extends TextView {
    private boolean selected;
    private final FocusAnimator animator = new FocusAnimator(this, 1.2f, 120);

    {
        // Configured before the initial animate call so the starting state already reflects these
        // settings.
        animator.enlarge = true;
        animator.amount = 0.2f;
        animator.animate(false, true);
    }

    public LocationSearchResultTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The pivot is updated only on a bounds change. Setting it to half the measured height
        // keeps the growth centred vertically.
        if (changed) {
            setPivotX(0);
            setPivotY(getMeasuredHeight() / 2);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Only a real change reaches the animator. This override does not pass the value to super.
        if (this.selected == selected)
            return;
        this.selected = selected;
        animator.animate(selected, false);
    }
}
