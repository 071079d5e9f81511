/*
 * Renders the clock part of a widget: formats the current local time of the location's moment,
 * fits the text size and pushes the RemoteViews to AppWidgetManager for the widget id. onStart
 * creates a one-second-based DelayTimer and subscribes to the app event dispatcher. Both timer
 * ticks and app events ask the parent controller to update views if idle, which comes back to
 * populateViews, and each render re-arms the timer for just after the next minute. onDispose
 * unsubscribes, stops the timer and sets it to null, which ends the cycle.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;
import rs.lib.util.DelayTimer;
import yo.app.R;
import yo.widget.clock.data.TextFitter;
import yo.widget.remoteviews.RemoteViewsHelper;

public class ClockWidgetController extends WidgetRenderer {
    private final TextFitter textFitter;
    private DelayTimer timer;
    private boolean bigView;

    public ClockWidgetController(WeatherWidgetController2 controller) {
        super(controller);
        // The fitter's widget and target widths come from setWidgetWidth and setTargetWidth, which
        // should be called before rendering so that fitTextSize works with current sizes.
        this.textFitter = new TextFitter(controller.context);
    }

    @Override
    protected void onStart() {
        // A fresh timer is made on each start; onDispose drops it and sets it to null,
        // which turns off the tick scheduling.
        this.timer = new DelayTimer(1000);
        this.timer.onTick.addListener(this.timerListener);

        App.getInstance().eventDispatcher.addListener(this.mainListener);
    }

    @Override
    protected void onDispose() {
        if (this.timer == null) return;
        this.timer.onTick.removeListener(this.timerListener);
        App.getInstance().eventDispatcher.removeListener(this.mainListener);
        this.timer.stop();

        this.timer = null;
    }

    public void setBigView(boolean bigView) {
        this.bigView = bigView;
    }

    public void setWidgetWidth(int value) {
        this.textFitter.setWidgetWidth(value);
    }

    public void setTargetWidth(int targetWidth) {
        this.textFitter.setTargetWidth(targetWidth);
    }

    @Override
    protected void populateViews(RemoteViews views) {
        // Skips rendering once disposed.
        if (disposed) return;

        this.updateClock(views);

        // Rendering before onStart finds a null timer, so the clock is drawn once but does not
        // tick.
        if (this.timer != null) this.scheduleTick();
    }

    private EventListener mainListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            ClockWidgetController.this.controller.updateViewsIfIdle();
        }
    };

    private EventListener timerListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            // A tick that arrives after disposal finds a null timer and is ignored.
            if (ClockWidgetController.this.timer == null) return;
            ClockWidgetController.this.controller.updateViewsIfIdle();
            ClockWidgetController.this.scheduleTick();
        }
    };

    private void updateClock(RemoteViews views) {
        Moment moment = controller.getLocationController().getMomentModel().moment;

        TimeFormat f = App.getInstance().getTimeFormat();
        long localMillis = moment.getCurrentLocalTime();

        String text = f.formatClock(localMillis, false, false);

        views.setTextViewText(R.id.clock, text);
        setText(views, R.id.clock, text);

        String amPmText = f.formatAmPmOnly(localMillis);
        // An empty am/pm string hides the ampm view.
        boolean isAmPmVisible = !"".equals(amPmText);
        int clockTextSize = this.bigView ? 80 : 48;

        // The base size is 80 for the big view and 48 otherwise, and the fitter may change it. The
        // am/pm size is a third of the result, for example 48 gives 16.
        clockTextSize = this.textFitter.fitTextSize(clockTextSize, 0);
        int amPmTextSize = clockTextSize / 3;
        RemoteViewsHelper.setTextSize(views, R.id.clock, clockTextSize);
        views.setViewVisibility(R.id.ampm, isAmPmVisible ? View.VISIBLE : View.GONE);
        if (isAmPmVisible) {
            setText(views, R.id.ampm, amPmText);
            RemoteViewsHelper.setTextSize(views, R.id.ampm, amPmTextSize);
        }

        Logger.logFormattedIfDebug("WidgetClockPartController", "updateContent: bigView=%b, clockTextSize=%d, amPmSize=%d", bigView, clockTextSize, amPmTextSize);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(controller.getContext());
        int widgetId = controller.getLocationController().getWidgetInfo().widgetId;
        appWidgetManager.updateAppWidget(widgetId, views);
        if (Logger.traceWidgets) {
            Logger.log("ClockController, updated with text: " + text);
        }
    }

    private void scheduleTick() {
        Moment moment = this.controller.getLocationController().getMomentModel().moment;

        this.timer.stop();
        // When the moment is not live, the timer stays stopped, so the clock shows a fixed time.
        if (!moment.isLive()) return;

        long localMillis = moment.getCurrentLocalTime();
        long ms = localMillis % 1000;

        long delay;
        long timeLimitSec = 60;
        long millisecondsUntilNextMinute = (timeLimitSec - TimeUtils.getSecond(localMillis) - 1) * 1000;
        // Targets 100 ms past the next minute boundary. At 12:00:42.300, ms is 300 and the second
        // is 42, so millisecondsUntilNextMinute is (60-42-1)*1000 = 17000 and the delay is
        // (1000-300+100)+17000 = 17800, firing at 12:01:00.100.
        delay = (1000 - ms + 100) + millisecondsUntilNextMinute;
        this.timer.setDelay(delay);

        this.timer.start();
    }
}
