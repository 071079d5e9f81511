/*
 * A vertical LinearLayout that inflates its own content and uses one of two tinted copies of a
 * single frame drawable as its background, starting grey; showAccentBackground and
 * showGreyBackground swap between them. onInterceptTouchEvent returns true, so touches never reach
 * the inflated children, while the view's own onTouch returns false and does not consume them
 * either.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import yo.lib.R2;

public class TransientNotification extends LinearLayout implements View.OnTouchListener {
    private Drawable greyBackground;
    private Drawable myAccentColorDrawable;

    public TransientNotification(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    private void setupViews() {
        setOrientation(VERTICAL);
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R2.layout.transient_notification, this, true);
        setOnTouchListener(this);
        Drawable d = ContextCompat.getDrawable(getContext(), R2.drawable.toast_frame_no_color);
        // Each background gets its own newDrawable from the shared constant state before wrapping,
        // so tinting one copy does not tint the other or the cached resource.
        greyBackground = DrawableCompat.wrap(d.getConstantState().newDrawable());
        DrawableCompat.setTint(greyBackground, ContextCompat.getColor(getContext(), R2.color.transient_notification_grey_color));
        myAccentColorDrawable = DrawableCompat.wrap(d.getConstantState().newDrawable());
        // The accent tint is a fixed ARGB literal rather than a color resource.
        DrawableCompat.setTint(myAccentColorDrawable, 0xff4e0c14);
        ViewCompat.setBackground(this, greyBackground);
    }

    public void showAccentBackground() {
        ViewCompat.setBackground(this, myAccentColorDrawable);
    }

    public void showGreyBackground() {
        ViewCompat.setBackground(this, greyBackground);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
