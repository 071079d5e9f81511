/*
 * Picks a temperature font size in dp so that a row of margin, icon, margin, text and margin fits
 * availableWidth. Callers set text and availableWidth, call measure, then read getTextSize.
 */
package yo.widget.small.sizing;

import android.content.Context;

import rs.lib.App;

import yo.app.R;
import yo.lib.android.util.ViewUtils;
import yo.widget.clock.data.ClockTextMeasurer;

public class TemperatureFontSizer {

    private Context context;
    private final ClockTextMeasurer textMeasurer;
    private int textSize;

    public String text;
    public int availableWidth;

    public TemperatureFontSizer(){
        context = App.getInstance().getContext();
        textMeasurer = new ClockTextMeasurer(context);
    }

    public void measure(){
        int maxTextSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);
        // A width of 0 or less means the size is unknown, so the maximum is used without
        // measuring.
        if(availableWidth <= 0){
            textSize = ViewUtils.pxToDp(context, maxTextSize);
            return;
        }

        int summaryLength = 0;
        int halfContentMargin = context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
        summaryLength += halfContentMargin;
        summaryLength += context.getResources().getDimensionPixelSize(R.dimen.mini_widget_icon_size);
        textMeasurer.textSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);
        summaryLength += halfContentMargin;
        summaryLength += textMeasurer.measureWidth(text);
        summaryLength += halfContentMargin;

        if(summaryLength > availableWidth){
            int notFitInPix = Math.abs(availableWidth - summaryLength);
            int minTextSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_min_font_size);
            // Shrinks the pixel size by the overflow plus one half margin in a single step,
            // floored at the minimum: a 192 px row in 160 px with an 8 px half margin and a 60 px
            // maximum gives 60 - (32 + 8) = 20, or the minimum if larger.
            textMeasurer.textSize = Math.max(textMeasurer.textSize - (notFitInPix + halfContentMargin), minTextSize);
        }

        textSize = ViewUtils.pxToDp(context, textMeasurer.textSize);
    }

    public int getTextSize(){
        return textSize;
    }
}
