package yo.forecast.timebar;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.locale.RsLocale;
import rs.lib.time.CalendarUtils;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;
import rs.lib.unit.UnitManager;

import yo.app.R;
import yo.host.ui.StoreNavigator;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.yogl.ui.weather.WeatherIconPicker;
import yo.widget.WidgetIconHelper;
import yo.widget.forecast.PendingIntentFactory;
import yo.widget.remoteviews.RemoteViewsHelper;

public class ForecastTimeBarView {

    private Context context;
    private Moment moment;
    private Location location;
    public static String TAG = "ForecastTimeBarView";
    private long startMillis;
    private boolean highlightCurrent;
    private int iconBase;
    private int nowIndex = -1;
    private Date lastUpdate = new Date();

    private static class TimeCell {
        int index = 0;
        public int iconId = -1;
        public RemoteViews views;
        public float temperature = Float.NaN;
        float hour = 0.0F;
        String label = "";
        public MomentWeather weather;
        public boolean precipitation;

        public TimeCell(int i, int n) {
            this.index = i;
            resetForCount(n);
        }

        public void resetForCount(int n) {
            this.iconId = -1;
            // Same spacing as indexToHour: the hour runs from 0 at index 0 to 24 at index n-1. n
            // must be at least 2.
            this.hour = this.index * 24.0F / (n - 1);
            this.temperature = Float.NaN;
            this.label = "";
        }
    }

    private TimeCell[] cells;
    private WeatherIconPicker iconPicker;
    private int currentIndex = -1;
    private int alpha = -1;
    private TimeBarSettings settings;
    private SunMoonStateComputer solarCalc;
    private boolean trial;
    private boolean fullyVisible = true;
    private boolean hasCurrent;
    private PendingIntentFactory pendingIntentFactory;
    private boolean markerEnabled = true;

    public ForecastTimeBarView(Context context, Moment moment, Location location, TimeBarSettings settings, PendingIntentFactory pendingIntentFactory) {
		this.context = context;
        this.moment = moment;
        this.location = location;
        this.solarCalc = new SunMoonStateComputer();
        this.pendingIntentFactory = pendingIntentFactory;
        this.iconPicker = new WeatherIconPicker();
		this.settings = settings;
	}

    public void update(RemoteViews views) {
        this.iconBase = WidgetIconHelper.getIconResource(this.settings.iconSet);

        long start = System.currentTimeMillis();
        views.removeAllViews(R.id.timeBar_row);
		this.createCells();


		this.startMillis = this.moment.getCurrentLocalTime();
        // Only a moment with no day part that is not live counts as a weather moment and gets a
        // "now" cell. In every other case nowIndex stays -1.
        boolean isWeatherMoment = (this.moment.getDayPart() != null || this.moment.isLive()) ? false : true;
        this.nowIndex = isWeatherMoment ? this.hourToPosition(TimeUtils.getRealHour(this.startMillis)) : -1;
        this.currentIndex = this.findCurrentIndex();
        this.hasCurrent = this.currentIndex >= 0;
        this.updateCellWeather();
        for (int i = 0; i < this.cells.length; ++i) {
            this.addCell(views, this.cells[i], i);
        }
        this.applyIcons();

        boolean showOffer = this.trial && (!this.hasCurrent || !this.fullyVisible);
        views.setViewVisibility(R.id.offer, showOffer ? View.VISIBLE : View.GONE);

        if (showOffer) {
            views.setTextViewText(R.id.text, RsLocale.get("Available in Full Version"));
            views.setOnClickPendingIntent(R.id.text, this.createOpenAppIntent());

            views.setTextViewText(R.id.button, RsLocale.get("Buy now!"));
            views.setOnClickPendingIntent(R.id.button, this.createOpenAppIntent());
        }

        // Cells are rebuilt after drawing, which drops the RemoteViews references held from this
        // pass.
        this.createCells();

        if (Logger.strictMode) {
            Logger.v(TAG, "update: finished in %d ms", System.currentTimeMillis() - start);
        }
    }

    private void applyIcons() {
        if (!this.isDataShown()) {
            return;
        }
        String iconStyle = this.settings.iconSet;
        for (int i = 0; i < this.cells.length; i++) {
            int iconId = this.cells[i].iconId;
            boolean showIcon = iconId != -1;
            RemoteViews cell = this.cells[i].views;
            if (cell == null) continue;
            if (!showIcon) continue;
            cell.setViewVisibility(R.id.i, View.VISIBLE);
            WidgetIconHelper.applyIconStyle(cell, R.id.i, iconStyle, iconId);
        }
    }

    private void addCell(RemoteViews views, TimeCell cell, int i) {
        RemoteViews cellViews = new RemoteViews(this.context.getPackageName(), this.settings.cellLayoutId);
        this.setTimeLabel(cellViews, i);
        this.setTemperature(cellViews, i);
        this.setCellIcon(cellViews, i);
        if (this.highlightCurrent) {
            this.setCellBackground(cellViews, cell, i, this.currentIndex);
        }

        // This compares the real hour with the cell hour as floats, so it matches only when the
        // current hour falls exactly on a cell's hour.
        boolean isHour = TimeUtils.getRealHour(this.startMillis) == this.cells[i].hour;

        // The 24:00 cell is highlighted only when it is also the now cell.
        boolean highlightNow = this.cells[i].hour == 24 && this.nowIndex == i;
        highlightNow = highlightNow || isHour;
        if (this.nowIndex != -1 && highlightNow) {
            this.setCellStyle(cellViews, R.id.cell, i, true);
        }
        else {
            this.setCellStyle(cellViews, R.id.cell, i, false);
        }

        if (this.settings.backgroundColor != null && !this.settings.drawCellBackground) {
            RemoteViewsHelper.setBackgroundColor(cellViews, R.id.cell_parent, this.settings.backgroundColor);
        }
        this.setCellClick(cellViews, i);
        RemoteViewsHelper.setVisible(cellViews, R.id.cell, this.settings.cellVisible);
        this.cells[i].views = cellViews;
        views.addView(R.id.timeBar_row, cellViews);
    }

    private void setCellClick(RemoteViews cellViews, int i) {

        // Past cells get no click action. Cells after the current one open the forecast at their
        // own time. The current cell passes time 0.
        if (i < this.currentIndex) {
            return;
        }

        if (!this.markerEnabled) {
            return;
        }

        long forecastTime = 0;
        if (i > this.currentIndex) {
            long day = TimeUtils.floorToDay(this.startMillis);
            float hour = this.cells[i].hour;
            // 24:00 is moved one minute back so that it stays within the same day
            if (hour == 24) hour -= 60.0F/3600;
            long slot = (long)(3600*1000*hour);
            forecastTime = day + slot;
        }

        // A cell counts as "now" when it is the now cell, or when it is the current cell and there
        // is no now cell.
        boolean now = (i == this.currentIndex && this.nowIndex == -1) || i == this.nowIndex;
        cellViews.setOnClickPendingIntent(R.id.cell, this.pendingIntentFactory.createPendingIntent(i, now, this.location.getInfo(), forecastTime));
    }

    private void setCellIcon(RemoteViews cellViews, int i) {
        boolean highlightNow = i == this.currentIndex;

        boolean isPast = i < this.currentIndex;
        if (isPast) {
            return;
        }

        boolean isNight = this.isNight(i);

        String weatherId = null;
        boolean hasPrecipitation = false;
        // On the cached day the current cell shows observed weather. All other cells look up the
        // forecast point that covers the cell's GMT time. A cell with no matching point gets no
        // icon.
        if (this.moment.isOnCachedDay() && highlightNow) {
            MomentWeather weather = this.location.weather.current.weather;
            weatherId = this.iconPicker.pickWeatherId(weather);
        }
        else {
            ForecastWeather forecast = this.location.weather.forecast;
            List<WeatherPoint> points = forecast.forecastPoints;
            long gmtHourTime = this.getCellTimeMillis(i);
            int index = forecast.findForecastPointIndexForGmt(gmtHourTime);
            if (index != -1) {
                WeatherPoint point = points.get(index);
                hasPrecipitation = point.getWeather().sky.precipitation.have();
                weatherId = this.iconPicker.pickWeatherId(point.getWeather());
            }
        }

        if (weatherId == null) {
            return;
        }

        int index2 = this.getDayTimeIconId(weatherId, isNight);
        this.cells[i].iconId = this.iconBase + index2;
        this.cells[i].precipitation = hasPrecipitation;
    }

    private void setTimeLabel(RemoteViews cellViews, int i) {
        String label = this.formatTime(indexToHour(i));
        // Past cells lose their label, except cell 0, which keeps its time so the bar still has a
        // starting mark.
        boolean isPast = i < this.currentIndex && i > 0;
        if (isPast) {
            label = "";
        }
        Integer textColor = null;
        if (this.settings.textColor != null) {
            textColor = this.settings.textColor;
        }
        if (i == this.currentIndex) {
            // The current cell shows a dot in place of its time, in the current-time colour.
            label = "\u25cf";
            textColor = this.settings.currentTimeColor;
        }
        cellViews.setViewVisibility(R.id.time, "".equals(label) ? View.GONE : View.VISIBLE);
        cellViews.setTextViewText(R.id.time, label);
        if (textColor != null) {
            int light = 128;
            if (this.settings.drawCellBackground)
                light = this.settings.backgroundAlpha <= 0.4F ? Math.round(Math.min(1.0F - this.settings.backgroundAlpha, 0.9F) * 255.0F) : 128;
            int alpha = light;
            // The colour's RGB is kept and its alpha byte is replaced.
            textColor = textColor & 0x00FFFFFF | (alpha << 24);
            cellViews.setTextColor(R.id.time, textColor);
        }
    }

    private void setTemperature(RemoteViews cellViews, int i) {
        MomentWeather weather = null;
        int index = this.currentIndex;
        float temperature = Float.NaN;

        // Temperatures work like icons. The current cell uses the observation, which is hidden
        // once expired. Past cells on the cached day stay blank.
        if (this.moment.isOnCachedDay() && i == index) {
            weather = this.location.weather.current.weather;
            float t = weather.temperature.value;
            temperature = weather.isExpired() ? Float.NaN : t;
        }
        else if (!this.moment.isOnCachedDay() || i >= index) {
            temperature = this.location.weather.forecast.findTemperatureForGmt(this.getCellTimeMillis(i));
        }

        boolean hasTemperature = !Float.isNaN(temperature);
        if (this.isDataShown() && hasTemperature) {
            String label = this.formatTemperature(temperature);
            // Sample mode shows a fixed placeholder temperature instead of real data.
            cellViews.setTextViewText(R.id.t, this.settings.sampleMode ? "+25" : label);
            if (this.settings.textColor != null) {
                cellViews.setTextColor(R.id.t, this.settings.textColor);
            }
            cellViews.setViewVisibility(R.id.t, View.VISIBLE);
        }
        else {
            cellViews.setViewVisibility(R.id.t, View.INVISIBLE);
        }
    }

    private boolean isDataShown() {
        boolean result = true;
        // A trial hides all data unless there is a current cell and the bar is fully visible. This
        // is the same condition that shows the offer in update.
        if (this.trial && (!this.hasCurrent || !this.fullyVisible)) {
            result = false;
        }
        return result;
    }

    private void setCellBackground(RemoteViews cellViews, TimeCell cell, int i, int nowIndex) {
        RemoteViews background = this.createBackgroundViews(i, nowIndex);
        cellViews.removeAllViews(R.id.background_holder);
        cellViews.addView(R.id.background_holder, background);
    }

    private int findCurrentIndex() {
        if (this.moment.isOnCachedDay()) {
            // Only the cached day has a current cell. It is placed from the real time in the
            // moment's zone.
            return this.hourToPosition(TimeUtils.getRealHour(TimeUtils.getNow(this.moment.getTimeZone())));
        }
        return -1;
    }

    private void updateCellWeather() {
        long dayStart = TimeUtils.startOfDay(this.startMillis);
        float timeZone = this.moment.getTimeZone();
        Calendar calendar = CalendarUtils.getCalendar();
        calendar.setTimeInMillis(dayStart);
        for (int i = 0; i < this.cells.length; i++) {
            // Only the whole hour is set, so a fractional cell hour is truncated for this lookup.
            calendar.set(Calendar.HOUR_OF_DAY, (int) this.cells[i].hour);
            long gmt = TimeUtils.toGmt(calendar.getTimeInMillis(), timeZone);
            Location location = this.location;
            MomentWeather weather;
            if (i == this.currentIndex) {
                weather = location.weather.current.weather;
            }
            else {
                weather = WeatherColors.getWeatherAt(location.weather.forecast, gmt);
                // The fallback applies only to past cells. Future cells with no forecast keep
                // null, which getCellSkyColor treats as category 1.
                if (weather == null && i < this.currentIndex) {
                    // past cells fall back to the nearest forecast point, then to the current weather
                    MomentWeather nearest = this.findWeatherAt(location.weather.forecast, gmt);
                    weather = nearest == null ? location.weather.current.weather : nearest;
                }
            }
            this.cells[i].weather = weather;
        }
    }

    /**
     * This first tries an exact match. Next it looks for a point whose range contains the time.
     * Failing that, it takes the nearer of the two neighbouring points, with ties going to the
     * earlier one. A time before every point takes the first point. A time after every point, or
     * an empty list, returns null.
     */
    private MomentWeather findWeatherAt(ForecastWeather forecastWeather, long time) {
        List<WeatherPoint> points = forecastWeather.forecastPoints;
        MomentWeather result = forecastWeather.findWeatherForGmt(time);
        if (result != null) return result;

        WeatherPoint prevPoint = null;

        for (int i = 0; i < points.size(); ++i) {

            WeatherPoint point = points.get(i);

            if (time >= point.getStart() && time <= point.getEnd()) {
                result = point.getWeather();
                return result;
            }

            long prevGap = 0;
            long nextGap = 0;

            if (time < point.getStart()) {
                if (prevPoint == null) {
                    result = point.getWeather();
                    return result;
                }

                prevGap = time - prevPoint.getEnd();
                nextGap = point.getStart() - time;

                WeatherPoint closerPoint;
                if (prevGap <= nextGap)
                    closerPoint = prevPoint;
                else
                    closerPoint = point;

                result = closerPoint.getWeather();
                return result;
            }

            prevPoint = point;

        }


        return result;
    }

    protected RemoteViews createBackgroundViews(int i, int nowIndex) {
        RemoteViews result = new RemoteViews(this.context.getPackageName(), R.layout.forecast_notification_time_cell_background);
        BackgroundSpec backgroundSpec = this.getBackgroundSpec(i, nowIndex);
        BackgroundSpec foregroundSpec = this.getForegroundSpec(i, nowIndex);
        setBackgroundSpec(result, backgroundSpec);
        if (foregroundSpec != null) {
            setForegroundSpec(result, foregroundSpec);
        }
        return result;
    }

    private static void setBackgroundSpec(RemoteViews result, BackgroundSpec spec) {
        result.setImageViewResource(R.id.left_background, spec.leftImage);
        RemoteViewsHelper.setColorFilter(result, R.id.left_background, spec.leftTint);
        result.setImageViewResource(R.id.right_background, spec.rightImage);
        RemoteViewsHelper.setColorFilter(result, R.id.right_background, spec.rightTint);
    }

    private static void setForegroundSpec(RemoteViews result, BackgroundSpec spec) {
        result.setImageViewResource(R.id.left_foreground, spec.leftImage);
        RemoteViewsHelper.setColorFilter(result, R.id.left_foreground, spec.leftTint);
        result.setImageViewResource(R.id.right_foreground, spec.rightImage);
        RemoteViewsHelper.setColorFilter(result, R.id.right_foreground, spec.rightTint);
    }

    private int getCellSkyColor(int i) {
    	MomentWeather weather = this.cells[i].weather;
    	// Missing weather falls back to category 1.
    	int ct = weather == null ? 1 : WeatherColors.getSkyCategory(weather);
		boolean isNight = this.isNight(i);
    	int color = WeatherColors.getColorForCategory(ct, isNight);

    	return color;
	}

    private BackgroundSpec getBackgroundSpec(int i, int currentIndex) {
        boolean isPast = i < currentIndex;
        boolean isFirst = 0 == i;
        boolean isCurrent = i == currentIndex;
        // Past cells take the colour of the current cell. The left half blends from the previous
        // cell's colour, so colour changes show at cell edges.
        int index = isPast ? currentIndex : i;
        int thisColor = this.getCellSkyColor(index);
        index = (isPast || isCurrent) ? currentIndex : (isFirst ? 0 : i - 1);
        int prevColor = getCellSkyColor(index);
        BackgroundSpec result = new BackgroundSpec();
        if (prevColor == thisColor) {
            result.leftTint = thisColor;
            result.leftImage = R.drawable.sky_opaque;
        }
        else {
            result.leftImage = R.drawable.sky_opaque;
            result.leftTint = prevColor;
        }
        result.rightTint = thisColor;
        result.rightImage = R.drawable.sky_opaque;
        return result;
    }

    private BackgroundSpec getForegroundSpec(int i, int currentIndex) {
        boolean isPast = i < currentIndex;
        boolean isFirst = 0 == i;
        boolean isLast = this.cells.length - 1 == i;
        boolean isCurrent = i == currentIndex;
        int index = isPast ? currentIndex : i;
        int thisColor = this.getCellSkyColor(index);
        index = (isPast || isCurrent) ? currentIndex : (isFirst ? 0 : i - 1);
        int prevColor = this.getCellSkyColor(index);
        // For past cells this reuses the current index, so past cells have no right-edge gradient.
        // The last cell compares with itself.
        index = isLast ? this.cells.length - 1 : (isPast ? index : i + 1);
        int nextColor = this.getCellSkyColor(index);
        BackgroundSpec result = new BackgroundSpec();
        // A gradient is drawn only where the colour changes. Fields left unset stay at -1.
        if (prevColor != thisColor) {
            result.leftTint = thisColor;
            result.leftImage = R.drawable.sky_semi_transp_opaque_gradient;
        }
        if (nextColor != thisColor) {
            result.rightTint = nextColor;
            result.rightImage = R.drawable.sky_trasp_semi_transp_gradient;
        }
        return result;
    }

    protected void setCellStyle(RemoteViews cellViews, int cellId, int i, boolean isCurrent) {
        int color;
        float alpha;
        if (this.settings.drawCellBackground) {
            alpha = this.settings.backgroundAlpha;
            // Off the cached day, non-current cells shift their alpha by 0.2 toward the middle:
            // down when above 0.6, up otherwise.
            if (i != this.currentIndex && !this.moment.isOnCachedDay()) {
                alpha = (alpha > 0.6F) ? alpha - 0.2F : alpha + 0.2F;
            }
            color = this.settings.backgroundColor;
            if (isCurrent) {
                alpha = 0.8F;
                color = 1146545;
            }
            cellViews.setInt(cellId, "setAlpha", (int)(alpha * 255));
            // The alpha is applied separately through setAlpha, so the filter colour is forced
            // opaque.
            cellViews.setInt(cellId, "setColorFilter", color | 0xFF000000);

            if (this.settings.roundedBottomCorners && i == 0) {
                cellViews.setImageViewResource(cellId, R.drawable.widget_rect_background_left_bottom_rounded);
            }
            else if (this.settings.roundedBottomCorners && i == this.cells.length - 1) {
                cellViews.setImageViewResource(cellId, R.drawable.widget_rect_background_right_bottom_rounded);
            }
            else {
                cellViews.setImageViewResource(cellId, R.drawable.widget_rect_background);
            }
        }
        else {
            if (this.settings.backgroundColor != null) {
                cellViews.setInt(R.id.day_container, "setBackgroundColor", this.settings.backgroundColor);
                RemoteViewsHelper.setBackgroundColor(cellViews, R.id.cell_root, this.settings.backgroundColor);
            }
        }
    }

    private String formatTemperature(float temperature) {
        String str = UnitManager.getInstance().formatValue("temperature", temperature, false);

        // A degree sign is added only when the unit system lacks one of its own.
        if (! UnitManager.getInstance().getUnitSystem().isNoDegreeSign()) {
            str += "\u00b0";
        }

        return str;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Night is decided per cell from the sun's elevation at the cell's GMT time for the location.
     */
    private boolean isNight(int i) {
        LocationInfo info = this.location.getInfo();
        this.solarCalc.setTime(this.getCellTimeMillis(i));
        // the sun below the horizon means night
        return this.solarCalc.getSunPosition(info.getEarthPosition()).elevation < 0.0;
    }

	static private class BackgroundSpec {
		public int leftTint = -1;
		public int leftImage = -1;
		public int rightTint = -1;
		public int rightImage = -1;
	}

    private String formatTime(float hour) {

        TimeFormat timeFormat = App.getInstance().getTimeFormat();

        long timeAtHour = TimeUtils.getDateAt(TimeUtils.getNowWithoutZone(), hour);

        String formatted = timeFormat.formatClock(timeAtHour, false, true);
        if (timeFormat.is24Hour()) {
            // The clock formatter cannot print 24:00 as such, so the 24-hour format writes it
            // literally.
            if (hour == 24) {
                formatted = "24:00";
            }
        }
        else {
            int h = TimeUtils.getHour(timeAtHour);
            int min = TimeUtils.getMinute(timeAtHour);
            // In 12-hour format, whole hours are shortened. Morning hours get an AM/PM suffix, and
            // later hours get ":00".
            if (min == 0) {
                String text = timeFormat.formatHour(timeAtHour);
                if (h < 12) {
                    text += " " + timeFormat.formatAmPmOnly(timeAtHour);
                }
                else {
                    text += ":00";
                }
                formatted = text;
            }
        }

        return formatted;
    }

    private int getDayTimeIconId(String iconName, boolean isNight) {

		int id = -1;
		if (iconName == null) return id;

        return this.iconPicker.convertForDayTime(iconName, isNight);
	}

    private int hourToPosition(float hour) {
        // Dividing by 25 rather than 24 keeps hour 24 below cellCount, so the result stays a valid
        // index. For example, with 9 cells, hour 23.5 gives (int)(8.46) = 8 and hour 24 gives
        // (int)(8.64) = 8.
        return (int)(hour / 25.0F * this.settings.cellCount);
    }

    private float indexToHour(int index) {
		return (float) index / (this.settings.cellCount - 1) * 24.0F;
	}

    private void createCells() {
        int N = this.settings.cellCount;
        this.cells = new TimeCell[N];
		for (int i = 0; i < N; ++i) {
            this.cells[i] = new TimeCell(i, N);
        }
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    private PendingIntent createOpenAppIntent() {
        Intent intent = StoreNavigator.getUpgradeIntent(this.getContext(), 1);
        // Request code 31 and FLAG_UPDATE_CURRENT make the offer text and the button share one
        // PendingIntent. Each creation replaces that intent's extras.
        PendingIntent result = PendingIntent.getActivity(this.getContext(), 31, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return result;
    }

    private long getCellTimeMillis(int i) {
        long day = TimeUtils.floorToDay(this.startMillis);
        // Moment time zone is in hours; 3.6E06 ms per hour turns it into a millisecond offset. For
        // example, zone 3.0 gives 10,800,000 ms.
        long zoneOffset = (long)(this.moment.getTimeZone() * 3.6E06F);
        // The cell's local wall-clock time becomes GMT by adding its hour to local midnight and
        // subtracting the zone offset. For example, cell hour 6 in zone +3 gives local midnight
        // plus 21,600,000 ms minus 10,800,000 ms, which is 03:00 GMT.
        long result = day + (long)(this.cells[i].hour * 3.6E06F) - zoneOffset;
        return result;
    }
}
