/*
 * A vertical, centred compound button that inflates an icon image and a caption into itself and
 * exposes setters for the icon, caption and enabled state. It has only the two-argument
 * constructor, which is the one used when the view is created from a layout.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import yo.lib.R2;

public class BottomBarButton extends LinearLayout {
    private ImageView icon;
    private TextView caption;


    public BottomBarButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is true, so the inflated views become children of this layout and
        // findViewById can find them right after.
        inflater.inflate(R2.layout.bottom_bar_button, this, true);

        icon = (ImageView) findViewById(R2.id.image);
        caption = (TextView) findViewById(R2.id.caption);
        // Lets children draw outside their own bounds instead of being clipped.
        setClipChildren(false);
    }

    public void setButtonDrawable(Drawable d) {
        icon.setImageDrawable(d);
    }

    /**
     * The cast requires the layout's image view to be an AppCompatImageView; VectorDrawableCompat
     * loads the resource as a vector drawable using the current theme.
     */
    public void setButtonDrawable(@DrawableRes int drawableRes) {
        ((AppCompatImageView) icon).setImageDrawable(VectorDrawableCompat.create(getContext().getResources(), drawableRes, getContext().getTheme()));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passing the state to the icon lets a state-dependent drawable show the disabled look.
        icon.setEnabled(enabled);
    }

    public void setCaption(String text) {
        caption.setText(text);
        // A null or empty caption is hidden with GONE, so it takes no space and the icon stays
        // centred.
        caption.setVisibility((TextUtils.isEmpty(text)) ? GONE : VISIBLE);
    }
}
