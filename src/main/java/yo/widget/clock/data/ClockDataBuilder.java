/*
 * Computes the values a clock widget layout needs: day offset, time-zone label, alarm text, text
 * sizes and the date pattern that fits. Callers set the config, moment, dimensions and date text
 * first, because buildData reads all of them. buildData sizes the time text through the shared
 * TextFitter. It then adds up the measured heights of the date block and the alarm or date line
 * with margins. When that total reaches the width, it falls back from the full weekday pattern to
 * the abbreviated one.
 */
package yo.widget.clock.data;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Locale;

import rs.lib.time.TimeUtils;

import yo.app.R;
import yo.lib.android.util.ResourceUtils;
import yo.lib.android.util.ViewUtils;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.WidgetInfo;

/**
 * Create and fill data model for clock widget layout.
 */

public class ClockDataBuilder {
    private final Context context;
    private WidgetInfo config;
    private int width;
    private MomentModel moment;
    private ClockTextMeasurer textLayout;
    private boolean big;
    private ClockLayout clockLayout;
    private String dateText;
    private final TextFitter textFitter;

    public ClockDataBuilder(Context context) {
        this.context = context;
        textFitter = new TextFitter(this.context);
        textLayout = new ClockTextMeasurer(this.context);
        // Both measurers start with the big date text size; buildData overwrites it with the size
        // chosen for the current view.
        textLayout.textSize = this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
        // The ClockLayout that measures the date block is created only above API 16.
        if (Build.VERSION.SDK_INT > 16) {
            clockLayout = new ClockLayout(this.context);
            clockLayout.textSize = this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
            clockLayout.datePattern = getWeekdayPattern();
        }
    }

    public void setDimensions(int width, int height) {
        // The widget counts as big when its height reaches 145 dp converted to pixels; the fitter
        // receives width as its target and height through setWidgetWidth.
        big = height >= ViewUtils.toPx(context, 145);
        this.width = width;
        textFitter.setTargetWidth(width);
        textFitter.setWidgetWidth(height);
    }

    public ClockLayoutValues buildData() {
        ClockLayoutValues result = new ClockLayoutValues();
        // Day difference between the current time in the location's zone and the moment's local
        // time, truncated to int.
        result.dayOffset = (int) TimeUtils.daysBetween(TimeUtils.getNowInZone(moment.moment.getTimeZone()), moment.moment.getCurrentLocalTime());
        // The GMT correction is in minutes, so dividing by 60f turns it into fractional hours
        // added to the zone offset; for example, 30 minutes adds 0.5.
        result.timeZone = TimeUtils.toGmtOffsetString(moment.moment.getTimeZone() + TimeUtils.getGmtCorrectionMinutes() / 60f);
        result.datePattern = getWeekdayPattern();
        result.alarmText = NextAlarmFormatter.getNextAlarmText(context);
        // A null or empty alarm string counts as no alarm.
        result.hasAlarm = !TextUtils.isEmpty(result.alarmText);

        // The time text size resource, read in dp, is the minimum handed to the fitter, which may
        // grow it in steps of 4.
        int oneDayHeaderHeight;
        if (big) {
            oneDayHeaderHeight = getDimensionDp(R.dimen.clock_widget_big_view_time_text_size);
        } else {
            oneDayHeaderHeight = getDimensionDp(R.dimen.clock_widget_small_view_time_text_size);
        }
        if (big) {
            result.dateTextSize = context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
        } else {
            result.dateTextSize = context.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size);
        }
        // Showing the location puts the fitter in compact mode, which uses a larger width
        // threshold.
        textFitter.setCompact(config.showLocation);
        textFitter.setBig(big);
        result.timeTextSize = textFitter.fitTextSize(oneDayHeaderHeight, 4);
        // AM/PM text is a third of the time size with integer division; for example, 50 gives 16.
        result.amPmTextSize = result.timeTextSize / 3;
        if (result.hasAlarm) {
            result.showAlarm = true;
        }

        // The estimate sums ClockLayout's measured height, then either the alarm line plus an
        // extra date-size row or the date line, each with a half margin, then four more margins.
        int contentMargin = context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
        int currentHeight = 0;
        clockLayout.datePattern = result.datePattern;
        clockLayout.textSize = result.dateTextSize;
        clockLayout.timeZone = result.timeZone;
        currentHeight += clockLayout.measureHeight();
        if (result.hasAlarm) {
            currentHeight += context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) + contentMargin;
            textLayout.textSize = result.dateTextSize;
            currentHeight += textLayout.measureHeight(result.alarmText) + contentMargin;
        } else {
            textLayout.textSize = result.dateTextSize;
            currentHeight += textLayout.measureHeight(dateText) + contentMargin;
        }
        currentHeight += 4 * contentMargin;
        // When the estimate reaches the width, the abbreviated pattern replaces the full one;
        // clockLayout keeps the full pattern it was measured with.
        if (currentHeight >= width) {
            result.datePattern = getDatePattern();
        }
        return result;
    }

    public void setConfig(WidgetInfo value) {
        config = value;
    }

    public void setMoment(MomentModel value) {
        moment = value;
    }

    private final int getDimensionDp(int resId) {
        return ResourceUtils.getDimensionDp(context.getResources(), resId);
    }

    /**
     * Abbreviated weekday (EE) form; from API 18 the skeleton is reordered for the default locale,
     * and below that a fixed day-month order is used.
     */
    private String getDatePattern() {
        StringBuilder builder = new StringBuilder();

        if (Build.VERSION.SDK_INT < 18) {
            builder.append("EE dd MMM");
        } else {
            builder.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd"));
        }

        return builder.toString();
    }

    /**
     * Full weekday (EEEE) form, built the same way as getDatePattern.
     */
    private String getWeekdayPattern() {
        StringBuilder builder = new StringBuilder();

        if (Build.VERSION.SDK_INT < 18) {
            builder.append("EEEE dd MMM");
        } else {
            builder.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE MMMM dd"));
        }

        return builder.toString();
    }

    public void setDateText(String value) {
        dateText = value;
    }
}
