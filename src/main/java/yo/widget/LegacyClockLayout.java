/*
 * Fills the clock widget's RemoteViews with the date and, when there is room, a tappable
 * next-alarm row, then pushes them to the widget through AppWidgetManager. Every populateViews
 * call restarts a timer that fires just after the next local midnight. The timer's listener asks
 * the controller to redraw when idle and schedules the following tick, so the date rolls over day
 * by day. onStart attaches that listener, and onDispose detaches it and stops the timer.
 */
package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.DateNames;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.util.AndroidUtil;
import rs.lib.util.DelayTimer;

import yo.app.R;
import yo.widget.clock.data.ClockTextMeasurer;
import yo.widget.clock.data.NextAlarmFormatter;
import yo.widget.remoteviews.RemoteViewsHelper;

/**
 * Renders the clock widget: the full or short date, an optional next-alarm row, and a timer that
 * redraws once per day after local midnight.
 */
public class LegacyClockLayout extends WidgetRenderer {
    /**
     * Picks the text size used to measure the short date; it does not choose which date is shown.
     */
    private boolean isLargeView;
    private final ClockTextMeasurer clockMeasurer;

    private int contentWidth;
    private int contentHeight;
    /**
     * Taken from controller.context in the constructor and used for resources, the alarm text and
     * the alarm intent.
     */
    private final Context context;

    public LegacyClockLayout(WeatherWidgetController2 controller) {
        super(controller);
        clockMeasurer = new ClockTextMeasurer(controller.context);
        context = controller.context;
    }

    private EventListener minuteTickListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // Redraws only if the controller is idle, then schedules the next midnight tick. A new
            // populateViews also reschedules, since scheduleNextTick stops the timer first.
            controller.updateViewsIfIdle();
            scheduleNextTick();
        }
    };
    /**
     * The 1000 ms here is only a starting value; scheduleNextTick sets the real delay before each
     * start.
     */
    private DelayTimer tickTimer = new DelayTimer(1000);

    @Override
    protected void onStart() {
        // The listener is added here and removed in onDispose; these two calls must stay
        // paired, or ticks pile up.
        tickTimer.onTick.addListener(minuteTickListener);
    }

    @Override
    protected void onDispose() {
        tickTimer.onTick.removeListener(minuteTickListener);
        tickTimer.stop();
    }

    @Override
    protected void populateViews(RemoteViews views) {
        // The views are filled and sent before the timer is restarted, so each rebuild moves the
        // next tick to the coming midnight.
        updateClockViews(views);
        scheduleNextTick();
    }

    private void updateClockViews(RemoteViews views) {
        // Unused; the date builders read the time again.
        long localMillis = controller.getLocationController().getMomentModel().moment.getCurrentLocalTime();
        // The full date is always set first. It is replaced by the short date only when the alarm
        // row is shown.
        setText(views, R.id.date, buildDateText());

        String nextAlarmText = NextAlarmFormatter.getNextAlarmText(context);
        boolean hasAlarm = !TextUtils.isEmpty(nextAlarmText);
        if (hasAlarm) {
            Resources resources = context.getResources();
            int margin = resources.getDimensionPixelSize(R.dimen.half_content_margin);
            // The base width starts at the big date text size plus a margin, whatever the view
            // size. The measured short date, alarm text and one more margin are added to it.
            int textWidth = context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) + margin;
            int textSize = isLargeView ? context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
                    : context.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size);
            String shortDateText = buildShortDateText();
            // measureWidth applies this size on each call, so it must be set before measuring.
            // With isLargeView false, the small date size is used.
            clockMeasurer.textSize = textSize;
            // For example, with an 8 px margin, a 40 px big date size, a short date 100 px wide
            // and an alarm text 60 px wide, textWidth is 40 + 8 + 100 + 60 + 8 = 216. The alarm
            // then shows only if the content width is 217 px or more.
            textWidth += clockMeasurer.measureWidth(shortDateText) + clockMeasurer.measureWidth(nextAlarmText) + margin;

            // The alarm row is shown only if everything fits the content width. If setContentWidth
            // was never called, the width is 0 and the alarm is always hidden.
            hasAlarm = textWidth < contentWidth;
            if (hasAlarm) {
                setText(views, R.id.date, shortDateText);
            }
        }

        // GONE takes the alarm row out of the layout entirely, rather than leaving an empty gap.
        views.setViewVisibility(R.id.alarm_container, hasAlarm ? View.VISIBLE : View.GONE);
        if (hasAlarm) {
            setText(views, R.id.alarm_time, nextAlarmText);
            // The alarm icon is tinted with the style's text colour, the same colour source as the
            // widget text.
            RemoteViewsHelper.setColorFilter(views, R.id.alarm_icon, controller.getStyle().textColor);

            views.setOnClickPendingIntent(R.id.alarm_container,
                    PendingIntent.getActivity(context, 0, AndroidUtil.createAlarmClockIntent(), 0));
        }
        // The views are sent to the widget here, using the id from the location controller's
        // widget info, so each populateViews call updates the widget itself.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(controller.getContext());
        appWidgetManager.updateAppWidget(controller.getLocationController().getWidgetInfo().widgetId, views);
    }

    private String buildDateText() {
        // Reads the current local time again. This builder uses the full day names from
        // getDayNames; buildShortDateText uses the short ones, and both use short month names.
        long m = controller.getLocationController().getMomentModel().moment.getCurrentLocalTime();

        List<String> dayNames = DateNames.getDayNames();
        int day = TimeUtils.getDayOfWeek(m);
        // The day of week is 1-based (getDayOfWeek - 1 indexes the list), but the month from
        // getMonth indexes the list directly, so it is 0-based.
        String dayName = dayNames.get(day - 1);
        String dayNumberString = "" + TimeUtils.getDayOfMonth(m);
        List<String> monthNames = DateNames.getShortMonthNames();
        int month = TimeUtils.getMonth(m);
        String monthString = monthNames.get(month);
        String languageCode = RsLocale.toLanguageCode(RsLocale.getLocale());
        // The pieces are joined by TimeUtils.formatLocalizedDate using the current locale's
        // language code.
        return TimeUtils.formatLocalizedDate(dayName, monthString, dayNumberString, languageCode);
    }

    private String buildShortDateText() {
        long m = controller.getLocationController().getMomentModel().moment.getCurrentLocalTime();

        List<String> dayNames = DateNames.getShortDayNames();
        int day = TimeUtils.getDayOfWeek(m);
        String dayName = dayNames.get(day - 1);
        String dayNumberString = "" + TimeUtils.getDayOfMonth(m);
        List<String> monthNames = DateNames.getShortMonthNames();
        int month = TimeUtils.getMonth(m);
        String monthString = monthNames.get(month);
        String languageCode = RsLocale.toLanguageCode(RsLocale.getLocale());
        return TimeUtils.formatLocalizedDate(dayName, monthString, dayNumberString, languageCode);
    }

    private void scheduleNextTick() {
        Moment moment = controller.getLocationController().getMomentModel().moment;
        // Stopped first so that any pending tick is dropped; each call leaves at most one timer
        // running.
        tickTimer.stop();
        // A moment that is not live never changes the date, so no tick is scheduled and the timer
        // stays stopped.
        if (!moment.isLive()) return;
        long dayTime = moment.getCurrentLocalTime();
        long dt = 24 * 3600 * 1000;
        // Time of day in ms from local time modulo 86,400,000. For example, at 23:00 the delay is
        // 3,600,000 + 100 ms.
        long timeOfDay = dayTime % dt;
        // fire shortly after the next local midnight
        tickTimer.setDelay(dt - timeOfDay + 100);
        // At exactly midnight timeOfDay is 0 and the delay is 86,400,100 ms, a full day. At
        // 00:00:01 it is 86,400,000 - 1,000 + 100 = 86,399,100 ms.
        tickTimer.start();
    }

    /**
     * Read only when the next populateViews measures the alarm row.
     */
    public void setLargeView(boolean largeView) {
        isLargeView = largeView;
    }

    public void setContentHeight(int height) {
        contentHeight = height;
    }

    /**
     * Compared against the measured alarm-row width in updateClockViews; a change takes effect on
     * the next populateViews.
     */
    public void setContentWidth(int width) {
        contentWidth = width;
    }
}
