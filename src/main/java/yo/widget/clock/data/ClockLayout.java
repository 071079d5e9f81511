/*
 * Measures how tall the clock widget's date line would be, using a real TextClock set up with the
 * same pattern, time zone and pixel size. The public fields are read on every measureHeight call,
 * so callers set them first and may change them between calls.
 */
package yo.widget.clock.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextClock;

/**
 * Measures the date line of the clock widget: a TextClock (API 17) showing datePattern in timeZone
 * at textSize pixels, as the widget shows it.
 */
@TargetApi(17)
public class ClockLayout {
    public int textSize;
    public String datePattern;
    public String timeZone;
    private final TextClock dateView;

    public ClockLayout(Context context) {
        dateView = new TextClock(context);
        dateView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public int measureHeight() {
        // The same pattern goes to both the 12-hour and 24-hour formats, so the result does not
        // depend on the device's time-format setting.
        dateView.setFormat12Hour(datePattern);
        dateView.setFormat24Hour(datePattern);
        dateView.setTimeZone(timeZone);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // A MeasureSpec of 0 is UNSPECIFIED with size 0, so the view reports its natural height
        // for the text.
        dateView.measure(0, 0);
        return dateView.getMeasuredHeight();
    }
}
