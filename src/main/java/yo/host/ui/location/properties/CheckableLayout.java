/*
 * A FrameLayout implementing Checkable that shows its checked state only through its background: a
 * fixed colour when checked and transparent when not.
 */
package yo.host.ui.location.properties;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableLayout extends FrameLayout implements Checkable {

    /**
     * Starts unchecked, but the background is not set until setChecked or toggle is first called.
     */
    private boolean checked = false;

    public CheckableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateBackground(checked);
    }

    @Override
    public void toggle() {
        checked = !checked;
        updateBackground(checked);
    }

    /**
     * Runs after every state change, so the background always matches the checked flag.
     */
    private void updateBackground(boolean checked) {
        if (checked) {
            setBackgroundColor(0xFFB7D1DB);
        } else {
            setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }
}
