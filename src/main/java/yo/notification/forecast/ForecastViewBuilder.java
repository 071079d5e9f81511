/*
 * Turns a Location's current weather and forecast into a RemoteViews tree: createRemoteViews
 * inflates the notification layout, fills the title, then rebuilds the day row and, when
 * configured, the time row from fresh cell layouts. Each cell reads weather from location.weather,
 * converts local times to GMT with the location's time zone, and gets its icon through
 * WeatherIconPicker as an offset into the configured icon resource set. The caller sets width and
 * selected day before createRemoteViews; with width never set the time row falls back to three
 * cells.
 */
package yo.notification.forecast;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.App;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;

import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.yogl.ui.weather.WeatherIconPicker;
import yo.widget.WidgetIconHelper;
import yo.widget.forecast.ActivityPendingIntentFactory;
import yo.widget.forecast.PendingIntentFactory;
import yo.widget.remoteviews.RemoteViewsHelper;

/**
 * Builds the forecast part of the expanded weather notification: a row of day cells (today first,
 * the selected day highlighted) and, below it, time cells over the day of the moment. Day cell taps
 * go through the item factory, time cell taps through the forecast factory.
 */
public class ForecastViewBuilder {
    /**
     * Text color of the cells, without alpha.
     */
    public static final int DEFAULT_TEXT_COLOR = 0x808080;
    /**
     * All time math is in milliseconds; HOUR_MS also turns the time zone offset from hours into
     * milliseconds.
     */
    private static final long HOUR_MS = 60 * 60 * 1000L;

    private final Context context;
    private final Location location;
    private final Moment moment;
    private final ForecastViewConfig config;
    private final ActivityPendingIntentFactory itemIntentFactory;
    private final PendingIntentFactory forecastIntentFactory;
    private final WeatherIconPicker iconPicker = new WeatherIconPicker();
    /**
     * Reused across the time cells; setTime is called before each sun position read.
     */
    private final SunMoonStateComputer positionCalc = new SunMoonStateComputer();
    /**
     * The caller sets it for the free edition, whose current-cell tap leads to the upgrade screen;
     * the cells themselves look the same.
     */
    private boolean showForecast;
    private int width;
    private int titleVisibility;
    /**
     * 0 by default, so today is the selected cell unless the caller sets another index.
     */
    private int selectedDay;

    public ForecastViewBuilder(Context context, Location location, Moment moment, ForecastViewConfig config,
                               ActivityPendingIntentFactory itemIntentFactory, PendingIntentFactory forecastIntentFactory) {
        this.context = context;
        this.location = location;
        this.moment = moment;
        this.config = config;
        this.itemIntentFactory = itemIntentFactory;
        this.forecastIntentFactory = forecastIntentFactory;
        // Taken from config here and may be overridden by setTitleVisibility before
        // createRemoteViews.
        titleVisibility = config.showTitle ? View.VISIBLE : View.GONE;
    }

    public RemoteViews createRemoteViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), config.layoutId);
        LocationInfo info = location.getInfo();
        views.setViewVisibility(R.id.title, titleVisibility);
        views.setTextViewText(R.id.title, info.formatTitle());
        views.setTextColor(R.id.title, config.textColor);
        RemoteViewsHelper.setBackgroundColor(views, R.id.notification_forecast, config.backgroundColor);

        // Emptied first so the row holds only the cells added below.
        views.removeAllViews(R.id.forecast_row1);
        long dayStart = TimeUtils.floorToDayIfSet(moment.getCachedDayStart());
        for (int i = 0; i < config.cellCount; i++) {
            views.addView(R.id.forecast_row1, createDayCell(i, dayStart, info));
        }

        views.removeAllViews(R.id.timeBar_row);
        views.setViewVisibility(R.id.timeBar_row, config.showTimeCells ? View.VISIBLE : View.GONE);
        if (config.showTimeCells) {
            // Between 3 and 9 cells, lowered until 24 hours split evenly, as in the forecast widget.
            int count = Math.max(3, Math.min(width / config.cellWidth, 9));
            // E.g. width 800 and cellWidth 100 give 8; 24 % 7 is 3, so count drops to 7 and cells
            // fall every 4 hours from 00:00 to 24:00. The minimum 3 always divides, since 24 % 2
            // is 0.
            while (24 % (count - 1) > 0) {
                count--;
            }
            // The time row follows the current local day, while the day row starts from the
            // moment's cached day start.
            long day = TimeUtils.floorToDay(moment.getCurrentLocalTime());
            for (int i = 0; i < count; i++) {
                // Cell i sits i/(count-1) of the way through 24 hours, so the last cell is
                // midnight of the next day.
                views.addView(R.id.timeBar_row, createTimeCell(i, day + i * 24 * HOUR_MS / (count - 1), info));
            }
        }
        return views;
    }

    /**
     * Today shows the current weather, every other day the forecast at 15:00 local time.
     */
    private RemoteViews createDayCell(int index, long dayStart, LocationInfo info) {
        boolean isToday = index == 0;
        RemoteViews cell = new RemoteViews(context.getPackageName(), isToday ? config.liveDayCellLayoutId : config.dayCellLayoutId);
        // E.g. index 2 is 15:00 two days after dayStart; today computes the same time, which still
        // decides its weekend color.
        long time = dayStart + 15 * HOUR_MS + index * 24 * HOUR_MS;
        MomentWeather weather;
        if (isToday) {
            weather = location.weather.current.weather;
        } else {
            ForecastWeather forecast = location.weather.forecast;
            // The time zone, taken as hours, is subtracted, e.g. offset 3 turns 15:00 local into
            // 12:00 GMT; no point leaves the weather null, giving an empty temperature and a
            // hidden icon.
            WeatherPoint point = forecast.findForecastPointForGmt(time - (long) (info.getTimeZone() * HOUR_MS));
            weather = point == null ? null : point.getWeather();
        }

        String dayName = isToday ? RsLocale.localize("Today") : TimeUtils.formatDayName(time, RsLocale.toLanguageCode(RsLocale.getLocale()));
        cell.setTextViewText(R.id.day_name, dayName);
        // A zero secondary color means none is set, so the main text color is used.
        int nameColor = config.secondaryTextColor != 0 ? config.secondaryTextColor : config.textColor;
        cell.setTextColor(R.id.day_name, info.isWeekend(time) ? config.accentColor : nameColor);
        cell.setTextViewText(R.id.day_temperature, weather == null ? "" : WeatherUtil.formatTemperature(weather, false));
        cell.setTextColor(R.id.day_temperature, config.textColor);
        // Day cells always use the day variant of the icon, even today at night.
        setIcon(cell, R.id.day_weather_icon, weather, false);

        boolean selected = index == selectedDay;
        // Highlighting needs both the selected index and the config flag; the click intent gets
        // the selected flag either way.
        if (selected && config.highlightEnabled) {
            RemoteViewsHelper.setBackgroundColor(cell, R.id.day_container, config.highlightColor);
        }
        // Today's intent carries time 0; other days carry their 15:00 local time.
        cell.setOnClickPendingIntent(R.id.day_container, itemIntentFactory.createPendingIntent(index, selected, info, isToday ? 0 : time));
        return cell;
    }

    private RemoteViews createTimeCell(int index, long localTime, LocationInfo info) {
        RemoteViews cell = new RemoteViews(context.getPackageName(), config.timeCellLayoutId);
        // Same hour offset conversion as the day cells; the clock label shows the local time.
        long gmt = localTime - (long) (info.getTimeZone() * HOUR_MS);
        cell.setTextViewText(R.id.time, App.getInstance().getTimeFormat().formatClock(localTime, false, false));
        cell.setTextColor(R.id.time, config.textColor);
        float t = location.weather.forecast.findTemperatureForGmt(gmt);
        // A NaN temperature means no forecast value and leaves the text empty.
        cell.setTextViewText(R.id.t, Float.isNaN(t) ? "" : WeatherUtil.formatTemperature(t, false, false));
        cell.setTextColor(R.id.t, config.textColor);
        positionCalc.setTime(gmt);
        // Night means the sun is below the horizon at that GMT time and place, so icons switch at
        // the real sunset rather than at a clock hour.
        boolean night = positionCalc.getSunPosition(info.getEarthPosition()).elevation < 0;
        setIcon(cell, R.id.i, location.weather.forecast.findWeatherForGmt(gmt), night);
        // The tap passes the index and local time, with selected always false.
        cell.setOnClickPendingIntent(R.id.cell, forecastIntentFactory.createPendingIntent(index, false, info, localTime));
        return cell;
    }

    private void setIcon(RemoteViews cell, int viewId, MomentWeather weather, boolean night) {
        // -1 stands only for null weather; weather with no usable id gives UNSUPPORTED, 0,
        // instead.
        int index = weather == null ? -1 : iconPicker.pickForDayTime(weather, night);
        // The -1 test comes first so weather.have is never read on null; missing or expired
        // weather hides the icon with INVISIBLE, which keeps its space in the cell.
        boolean visible = index != -1 && weather.have && !weather.isExpired();
        cell.setViewVisibility(viewId, visible ? View.VISIBLE : View.INVISIBLE);
        if (visible) {
            // The icon index is added to the set's first resource id, so a set's icon resources
            // must follow each other in index order.
            WidgetIconHelper.applyIconStyle(cell, viewId, config.iconSet, WidgetIconHelper.getIconResource(config.iconSet) + index);
        }
    }

    public void setShowForecast(boolean value) {
        showForecast = value;
    }

    public void setWidth(int value) {
        width = value;
    }

    public void setTitleVisibility(int value) {
        titleVisibility = value;
    }

    /**
     * Index of the selected day cell, 0 for today.
     */
    public void setSelectedDay(int value) {
        // Read only in createDayCell, so it must be set before createRemoteViews.
        selectedDay = value;
    }
}
