/*
 * Picks a time text size in dp for the clock widget from the widget width. Narrow widgets grow the
 * minimum in maxExtraSize steps for each 10 dp above 110 dp, capped at three steps. Wider widgets
 * grow for each 10 dp above a threshold set by the compact and big flags. A sample time is then
 * measured in an off-screen TextView, and the size is scaled down if it would not fit the target
 * width. The setters must run before fitTextSize, which reads their values.
 */
package yo.widget.clock.data;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import yo.app.R;
import yo.lib.android.util.ViewUtils;

/**
 * Clock widget text fitter.
 */
public class TextFitter {
    private final Context context;
    private final TextView textView;

    private int widgetWidth;
    private boolean showAmPm;
    private boolean big;
    private boolean compact;
    private int targetWidth;


    public TextFitter(Context context) {
        this.context = context;
        textView = new TextView(this.context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public int fitTextSize(int minTextSize, int maxExtraSize) {
        // With no width known, the minimum is returned unchanged.
        if (widgetWidth <= 0) {
            return minTextSize;
        }
        int widthDp = ViewUtils.toDp(context, widgetWidth);

        int extraSpace = 0;
        // For example, at 130 dp the extra space is 20 and delta is 2, so with maxExtraSize 4 the
        // result is min+8 (the cap is min+12); below 110 dp the delta turns negative and the size
        // drops under the minimum.
        if (widthDp < 145) {
            extraSpace = widthDp - 110;
            int textSizeDelta = (int) (((float) extraSpace) / 10);
            return Math.min(minTextSize + maxExtraSize * textSizeDelta, minTextSize + maxExtraSize * 3);
        }
        int maxTextSize;
        // The threshold is 145 in compact mode, otherwise 145 minus the date text pixel size for
        // the current view size.
        if (compact) {
            maxTextSize = 145;
        } else if (big) {
            maxTextSize = 145 - context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
        } else {
            maxTextSize = 145 - context.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size);
        }
        extraSpace = widthDp - maxTextSize;
        int textSizeDelta = (int) (((float) extraSpace) / 10);
        // The cap allows as many steps as fit between the threshold and 205; for example, in
        // compact mode at 185 dp, delta 4 gives min+16, while the cap (205-145)/10=6 gives min+24,
        // so the result is min+16.
        int textSize = Math.min(minTextSize + maxExtraSize * textSizeDelta, minTextSize + maxExtraSize * (int) (((float) 205 - maxTextSize) / 10));

        // Shrink the size when a sample time doesn't fit the target width
        SpannableStringBuilder text = new SpannableStringBuilder();
        // AM is added on both sides, and the spans at 0-2 and 7-9 cover those two runs of the
        // nine-character text at a third of the size in dip.
        if (showAmPm) {
            text.append("AM");
        }
        text.append("44:44");
        if (showAmPm) {
            text.append("AM");
            int amPmTextSize = textSize / 3;
            text.setSpan(new AbsoluteSizeSpan(amPmTextSize, true), 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            text.setSpan(new AbsoluteSizeSpan(amPmTextSize, true), 7, 9, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        // Zero specs are UNSPECIFIED, so the view reports its natural unconstrained width.
        textView.measure(0, 0);
        int textWidth = ViewUtils.toDp(context, textView.getMeasuredWidth()) + context.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        int currentWidth = ViewUtils.toDp(context, targetWidth);
        if (currentWidth > textWidth) {
            return textSize;
        } else {
            // Otherwise the size scales by the width ratio; for example, a target of 100 and a
            // text width of 125 give 0.8 of the size, rounded.
            float percents = ((float) currentWidth) / textWidth;
            return Math.round((textSize * percents));
        }
    }

    public void setWidgetWidth(int value) {
        this.widgetWidth = value;
    }

    public void setTargetWidth(int targetWidth) {
        this.targetWidth = targetWidth;
    }

    public void setShowAmPm(boolean show) {
        showAmPm = show;
    }

    public void setCompact(boolean value) {
        compact = value;
    }

    public void setBig(boolean value) {
        big = value;
    }

}
