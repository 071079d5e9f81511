/*
 * Renders the weather update-time label of a widget and re-arms a ticker so that the label
 * refreshes just after each whole minute of weather age. Ticks ask the parent controller to update
 * views if idle, which calls populateViews again and schedules the next tick.
 */
package yo.widget;

import android.widget.RemoteViews;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;

import yo.app.R;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class WeatherWidgetController extends WidgetRenderer  {
    private DelayTimer ticker;

    public WeatherWidgetController(WeatherWidgetController2 controller) {
        super(controller);
        // The ticker is made once here and reused across onStart and onDispose, which only add or
        // remove the listener and stop it.
        ticker = new DelayTimer(1000);
    }

    @Override
    protected void onStart() {
        // The listener is added here and removed in onDispose; the two calls must stay
        // paired so that listeners do not pile up.
        this.ticker.onTick.addListener(this.updateListener);
    }

    @Override
    protected void onDispose() {
        this.ticker.onTick.removeListener(this.updateListener);
        this.ticker.stop();
    }

    @Override
    protected void populateViews(RemoteViews views) {
        updateTime(views);
        this.scheduleUpdate();
    }

    private EventListener updateListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            WeatherWidgetController.this.controller.updateViewsIfIdle();
            WeatherWidgetController.this.scheduleUpdate();
        }
    };

    private void scheduleUpdate() {
        MomentWeather weather = controller.getLocationController().getMomentModel().weather;

        ticker.stop();

        long age = WeatherUtil.getWeatherAgeSec(weather);
        // An age of -1 leaves the ticker stopped, so the label is no longer refreshed.
        if (age == -1) return;
        long ageLimitSec = 60;
        // With an age of 130 s, 130 % 60 is 10, so the wait is 60-10+1 = 51 s, firing at 181 s,
        // one second into the next minute.
        long tillTimeUpdateSec = ageLimitSec - age % ageLimitSec + 1;
        ticker.setDelay(tillTimeUpdateSec * 1000);

        ticker.start();
    }

    private void updateTime(RemoteViews views) {
        String text = WeatherUtil.formatUpdateTime(controller.getLocationController().getMomentModel().weather);
        views.setTextViewText(R.id.update_time, text);
    }
}
