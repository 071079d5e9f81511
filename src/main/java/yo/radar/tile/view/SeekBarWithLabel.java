/*
 * Wraps a SeekBar with a floating label above the thumb and drives it from a list of TimeCell
 * steps. The bar's max becomes the list size minus one, and each progress step shows that cell's
 * label. On each progress change the label is inflated again into badgeSection and shifted along
 * the axis; labels added while the user is tracking stay hidden. Changes are forwarded to an
 * external listener through a post. setValues also widens the bar's margins so that half of the
 * widest label fits at either end, and getValueAt interpolates a time between cells.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.FloatRange;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import yo.app.R;
import yo.lib.android.util.ViewUtils;
import yo.radar.util.AppConfig;

public class SeekBarWithLabel extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    public static final String tag = AppConfig.LOG_TAG + "::SeekBarWithLabel";
    private SeekBar seekBar;
    private TextView labelView;
    /**
     * Label text for the latest progress; it must be set before updateLabelView reads it.
     */
    private String currentLabel;
    /**
     * False between the start and the stop of tracking; labels added in that time are INVISIBLE.
     */
    private boolean labelVisible = true;
    /**
     * The index in this list equals the progress step.
     */
    private List<TimeCell> values;
    private SeekBar.OnSeekBarChangeListener externalListener;
    /**
     * Holds at most one label view at a time.
     */
    private ViewGroup badgeSection;

    public SeekBarWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);

        LayoutInflater.from(context)
                .inflate(R.layout.view_seekbar_with_label, this, true);
        labelView = (TextView) findViewById(R.id.tv_progress);
        seekBar = (SeekBar) findViewById(R.id.bar);
        seekBar.setOnSeekBarChangeListener(this);

        badgeSection = (ViewGroup) findViewById(R.id.badge_section);
        badgeSection.setVisibility(View.GONE);

        // Tinting the wrapped drawable colours the thumb with the progress colour.
        Drawable unwrappedDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_radar_thumb_circle);
        Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getContext(), R.color.radar_progress_color));
        seekBar.setThumb(wrappedDrawable);
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Before layout the axis width is 0 and no position could be placed, so early changes
        // update no label and are not forwarded either.
        if (this.seekBar.getWidth() == 0) return;
        currentLabel = getLabelAt(progress);
        updateLabelView(progress);

        // The listener runs on a later pass of the UI loop, after the label has been updated.
        post(new Runnable() {
            @Override
            public void run() {
                if (externalListener != null)
                    externalListener.onProgressChanged(seekBar, progress, fromUser);
            }
        });
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Only affects labels added from now on; the current label keeps its visibility.
        labelVisible = false;
        if (externalListener != null)
            externalListener.onStartTrackingTouch(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        labelVisible = true;
        // Shown directly because no progress change may follow the stop.
        if (labelView != null) labelView.setVisibility(labelVisible ? VISIBLE : INVISIBLE);

        if (externalListener != null)
            externalListener.onStopTrackingTouch(seekBar);
    }

    /**
     * Width of the bar minus its start and end padding: a bar 500 wide with 16 of padding on each
     * side gives 468.
     */
    public int getAxisWidth() {
        return seekBar.getWidth() - (ViewCompat.getPaddingStart(seekBar) + ViewCompat.getPaddingEnd(seekBar));
    }

    /**
     * Offset of the track start: the bar's start padding plus its start margin, when its layout
     * params carry margins.
     */
    public int getAxisStart() {
        final int axisStart;
        final ViewGroup.LayoutParams lp = seekBar.getLayoutParams();
        final int barPaddingStart = ViewCompat.getPaddingStart(seekBar);
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            axisStart = barPaddingStart + MarginLayoutParamsCompat.getMarginStart((ViewGroup.MarginLayoutParams) lp);
        } else {
            axisStart = barPaddingStart;
        }
        return axisStart;
    }

    public int getAxisEnd() {
        final int axisEnd;
        final ViewGroup.LayoutParams lp = seekBar.getLayoutParams();
        final int barPaddingEnd = ViewCompat.getPaddingEnd(seekBar);
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            axisEnd = barPaddingEnd + MarginLayoutParamsCompat.getMarginEnd((ViewGroup.MarginLayoutParams) lp);
        } else {
            axisEnd = barPaddingEnd;
        }
        return axisEnd;
    }

    private void updateLabelView(int progress) {
        // The old label is removed first, so only one label is ever present.
        badgeSection.removeAllViews();

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final TextView childView = (TextView) layoutInflater.inflate(R.layout.view_seekbar_label, this, false);
        final int axisStart = getAxisStart();
        final int axisWidth = getAxisWidth();
        final int labelOffset = getLabelOffset(progress);
        childView.setText(currentLabel);
        // A measure of (0, 0) means UNSPECIFIED on both axes and gives the text's natural width,
        // which is used to centre the label.
        childView.measure(0, 0);
        final int labelHalfWidth = childView.getMeasuredWidth() / 2;
        // At 0 the label is placed at the axis start, at max at axisStart plus axisWidth, and
        // otherwise at the proportional offset. Each case passes minus half the label's width so
        // the label is centred on its point.
        if (progress == 0) {
            ViewCompat.setTranslationX(childView, ViewUtils.computeTranslation(ViewUtils.isContainerRtl(this), axisStart, -labelHalfWidth));
        } else if (progress == seekBar.getMax()) {
            ViewCompat.setTranslationX(childView, ViewUtils.computeTranslation(ViewUtils.isContainerRtl(this), axisStart, axisWidth, -labelHalfWidth));
        } else {
            ViewCompat.setTranslationX(childView, ViewUtils.computeTranslation(ViewUtils.isContainerRtl(this), axisStart, labelOffset, -labelHalfWidth));
        }
        childView.setVisibility(labelVisible ? VISIBLE : INVISIBLE);
        badgeSection.addView(childView);
        // Kept so that onStopTrackingTouch can show the newest label.
        labelView = childView;
        invalidate();
    }

    private int getLabelOffset(int progress) {
        // Example: progress 3 of max 12 on a 480 axis gives 0.25 × 480 = 120.
        float progressFraction = (float) progress / seekBar.getMax();
        return (int) (getAxisWidth() * progressFraction);
    }

    /**
     * Goes through the same handler as a real touch, so the label is hidden and the external
     * listener is told in both cases.
     */
    public void beginTracking() {
        onStartTrackingTouch(seekBar);
    }

    public void endTracking() {
        onStopTrackingTouch(seekBar);
    }

    protected void updateLabel(String label, int progress) {
        currentLabel = label;
        // SeekBar only reports a change when the value differs, which is why setProgress updates
        // the view itself in the equal case.
        seekBar.setProgress(progress);
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        externalListener = l;
    }

    /**
     * Maps an x position to the nearest step. Walks the steps left to right and, at the first
     * point at or past x, returns it or the previous step, whichever is closer. Returns the last
     * step if x lies beyond every point.
     */
    public int getProgressForPosition(float x) {
        int axisWidth = getAxisWidth();
        int barStart = getAxisStart();
        // The previous point starts at the axis start.
        float lastPointX = ViewUtils.computeTranslation(ViewUtils.isContainerRtl(this), new int[]{barStart});
        for (int i = 0; i <= seekBar.getMax(); i++) {
            float progressFraction = (float) i / seekBar.getMax();
            int pointX = ViewUtils.computeTranslation(ViewUtils.isContainerRtl(this), new int[]{barStart, Math.round(progressFraction * axisWidth)});
            // Absolute values are compared with x. If the points come out as 0, 100, 200, 300 and
            // 400, an x of 140 stops at i = 2; it is 60 from 200 and 40 from 100, so 1 is
            // returned.
            float absPointX = Math.abs(pointX);
            if (absPointX >= x) {
                // The first or last point is returned at once; at i = 0 there is no previous step
                // to compare.
                if (i == seekBar.getMax() || i == 0) return i;
                float distanceToCurrentPoint = absPointX - x;
                float distanceToLastPoint = Math.abs(x - Math.abs(lastPointX));
                if (distanceToCurrentPoint > distanceToLastPoint) {
                    return i - 1;
                }
                return i;
            }
            lastPointX = pointX;
        }

        return seekBar.getMax();
    }

    public void setProgress(int progress) {
        String label = getLabelAt(progress);
        int lastProgress = seekBar.getProgress();
        updateLabel(label, progress);
        // When the value does not change, no change callback fires, so the label is rebuilt here
        // with the new text.
        if (lastProgress == progress)
            updateLabelView(progress);
    }

    public String getLabelForProgress() {
        return getLabelAt(seekBar.getProgress());
    }

    public String getLabelAt(int index) {
        // Without values, or past the end of the list, the label is the index itself, such as "5".
        return values != null && index < values.size() ? values.get(index).label : Integer.toString(index);
    }

    /**
     * Returns -1 for an empty list, a single cell, or a progress outside every span between cells.
     * Example: cells at positions 0.0 and 0.5, 600000 ms apart, with progress 0.2 give 40 percent
     * and T + 240000.
     */
    public long getValueAt(@FloatRange(from=0.0, to=1.0) float progress) {
        if (values == null || values.isEmpty()) return -1;
        for (int i = 0; i < values.size()-1; ++i) {
            TimeCell l1 = values.get(i);
            TimeCell l2 = values.get(i+1);
            if (progress >= l1.position && progress <= l2.position) {
                float range = l2.position - l1.position;
                float rangedProgress = progress - l1.position;
                // The fraction is rounded to a whole percent, so the result moves in steps of
                // 1/100 of the span.
                int offsetPercent = Math.round((rangedProgress / range) * 100);


                // Multiplying before dividing keeps the precision of the long arithmetic.
                long offset = ((l2.timeMillis - l1.timeMillis) * offsetPercent) / 100;
                return l1.timeMillis + offset;
            }
        }
        return -1;
    }

    public void setValues(List<TimeCell> values) {
        this.values = values;
        // A list of n cells gives the steps 0 to n-1.
        seekBar.setMax(this.values.size() - 1);
        updateLabelWidth();
        invalidate();
    }

    /**
     * Sets the margins so the track begins half of the widest label in from each edge, net of the
     * bar's own padding. Example: a widest label of 80 with a padding of 16 gives a margin of 24,
     * so the track starts 40 in.
     */
    private void updateLabelWidth() {
        if (values == null || values.isEmpty()) return;

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView childView = (TextView) layoutInflater.inflate(R.layout.view_seekbar_label, this, false);

        int maxWidth = 0;
        for (int i = 0; i < values.size(); i++) {
            childView.setText(values.get(i).label);
            childView.measure(0, 0);

            maxWidth = Math.max(maxWidth,childView.getMeasuredWidth());
        }

        int widthOffset = maxWidth / 2;
        ViewGroup.LayoutParams params = seekBar.getLayoutParams();

        if(params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            final int barPaddingStart = ViewCompat.getPaddingStart(seekBar);
            final int barPaddingEnd = ViewCompat.getPaddingEnd(seekBar);
            MarginLayoutParamsCompat.setMarginStart(marginParams, widthOffset - barPaddingStart);
            MarginLayoutParamsCompat.setMarginEnd(marginParams, widthOffset - barPaddingEnd);
            seekBar.setLayoutParams(marginParams);
        }
        postInvalidate();
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    @Deprecated
    private void setProgressLabels(List<String> labels) {}
}
