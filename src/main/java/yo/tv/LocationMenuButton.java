/*
 * An image button in the location menu whose look follows its state: hidden buttons fade to fully
 * transparent, unfocused ones dim to 0.3 alpha, and focused ones become opaque, with a
 * FocusAnimator switched between its focused and unfocused states alongside. Pressing left from
 * any button other than the delete button sends focus to the navigation fragment's focus target,
 * which is reached through the parent LocationMenuView.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import yo.app.R;

public class LocationMenuButton extends ImageButton {
    private boolean hidden = false;
    private final FocusAnimator animator = new FocusAnimator(this, 1.2f, 120);
    
    {
        animator.animate(false, true);
        refreshAlpha();
    }
    
    public LocationMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View focusSearch(int direction) {
        // Left from the delete button keeps the default search. Left from every other button
        // leaves the menu for the navigation fragment.
        if (direction == View.FOCUS_LEFT && getId() != R.id.delete_button) {
            return getMenuView().getNavigationFragment().getFocusTarget();
        }
        return super.focusSearch(direction);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        refreshAlpha();
    }

    private LocationMenuView getMenuView() {
        // This assumes the button is a direct child of a LocationMenuView. Any other parent makes
        // the cast throw.
        return (LocationMenuView) getParent();
    }

    public void setHidden (boolean h) {
        // Repeating the current value returns early, so no new alpha animation is started.
        if (hidden == h)
            return;
        hidden = h;
        refreshAlpha();
    }

    private void refreshAlpha() {
        // Hidden takes priority over focus. The animator is left untouched, so the button keeps
        // whatever scale state it had while invisible.
        if (hidden) {
            animate().alpha(0f);
            return;
        }
        else if (!isFocused()) {
            animate().alpha(0.3f);
            animator.animate(false, false);
        }
        else {
            animate().alpha(1f);
            animator.animate(true, false);
        }
    }
}
