/*
 * A horizontal row that inflates a seek bar and a value label, tints the seek bar and its thumb,
 * and fixes the range at 0 to 100. The label follows every progress change, including ones from
 * setValue, while ThresholdChangeListener is called only for changes made by the user.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import yo.lib.R2;

/**
 * Threshold seekbar view that contains additional label that shows applied value
 */
public class ThresholdSeekBar extends LinearLayout {

    public interface ThresholdChangeListener {
        void onThresholdChanged(int newThreshold);
    }

    private SeekBar seekBar;
    private ThresholdChangeListener thresholdListener;

    public ThresholdSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(getContext()).inflate(R2.layout.magic_wand_theshold_seekbar, this, true);

        seekBar = (SeekBar) findViewById(R2.id.seek_bar);

        // The same tint colour is applied to the indeterminate and progress drawables here, and to
        // the thumb below.
        int color = ContextCompat.getColor(getContext(), R2.color.sky_eraser_bottom_bar_icon_tint);
        seekBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // Wrapping lets DrawableCompat apply the tint on platform versions that lack native
        // drawable tinting.
        Drawable thumbDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R2.drawable.ic_threshold_thumb_circle));
        DrawableCompat.setTint(thumbDrawable, ContextCompat.getColor(getContext(), R2.color.sky_eraser_bottom_bar_icon_tint));
        seekBar.setThumb(thumbDrawable);
        // Progress is clamped to 0 through 100, so out-of-range values passed to setValue end up
        // at those limits.
        seekBar.setMax(100);
        seekBar.setIndeterminate(false);
        final TextView label = (TextView) findViewById(R2.id.seek_bar_value);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                label.setText(Integer.toString(progress));
                // The fromUser check keeps setValue from echoing back to the listener. For
                // example, setValue(40) shows "40" with no callback, while dragging to 55 shows
                // "55" and calls onThresholdChanged(55).
                if (fromUser && thresholdListener != null) {
                    thresholdListener.onThresholdChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Passing null stops callbacks; the label still updates.
     */
    public void setThresholdChangeListener(ThresholdChangeListener listener) {
        this.thresholdListener = listener;
    }

    /**
     * Setting the value the bar already holds triggers no progress change, so the label keeps its
     * current text.
     */
    public void setValue(int threshold) {
        seekBar.setProgress(threshold);
    }
}
