/*
 * Builds the model for a small clock widget's clock face: layout, background, time or date text,
 * location title, temperature, weather icon and click targets. Time, location and weather come
 * from the MomentModel given at construction. Styling comes from the CellModel passed to
 * setSettings, which must be called before setSize or buildWidgetModel. Below API 17 the time and
 * date are formatted here as text; from API 17 only a GMT offset string and a date pattern are set
 * on the model. The owner sets size, dim state, calendar mode, buttons and forecastStyle before
 * each build.
 */
package yo.widget.clock;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.List;
import java.util.Locale;

import rs.lib.App;
import rs.lib.event.Signal;
import rs.lib.locale.DateNames;
import rs.lib.locale.RsLocale;
import rs.lib.Logger;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;
import rs.lib.unit.UnitManager;
import rs.lib.unit.Units;
import rs.lib.util.CoreUtil;
import rs.lib.util.IntentUtil;

import yo.app.R;
import yo.host.Host;
import yo.lib.android.util.ResourceUtils;
import yo.lib.android.util.ViewUtils;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;
import yo.lib.yogl.ui.weather.WeatherIconPicker;
import yo.widget.PendingIntentProvider;
import yo.widget.WeatherWidgetController2;
import yo.widget.WidgetIconHelper;
import yo.widget.clock.views.SmallClockWidget;
import yo.widget.forecast.cell.CellModel;
import yo.widget.forecast.cell.ForecastCellBase;
import yo.widget.forecast.color.ColorAdjuster;

public class ClockWidgetController {

    public Signal dispatcher = new Signal();
    /**
     * A drawable res id used instead of the default background when it is above 0. At 0 the
     * rounded or square default from settings applies.
     */
    public int backgroundOverride = 0;
    /**
     * When non-null, its color and alpha replace both the settings background and the
     * current-location background.
     */
    public ColorAdjuster.ColorState forecastStyle;
    private boolean dimmed;
    private final boolean useLegacyDate;
    private ClockTicker2 legacyTicker2;
    private ClockTicker legacyTicker;
    private int widgetWidth;
    private int minBigHeight;
    private CellModel settings;
    private Context context = App.getInstance().getContext();

    public ClockWidgetController(MomentModel momentModel) {
        this.momentModel = momentModel;
        moment = momentModel.moment;
        location = momentModel.location;
        // Below API 17 the clock and date are set as fixed text in buildWidgetModel.
        useLegacyDate = Build.VERSION.SDK_INT < 17;
        if (useLegacyDate) {
            legacyTicker2 = new ClockTicker2();
            legacyTicker = new ClockTicker();
        }
    }

    public void setSize(int width, int height, boolean animate) {
        widgetWidth = width;
        widgetHeight = height;
        minBigHeight = fitsBigLayout(widgetHeight) ? getMinBigHeight() : 32;
    }

    /**
     * The big layout needs API 16, a height of at least getMinBigHeight dp, and a width of at
     * least 300 dp. The width limit is reduced by the button touch width when controls are hidden.
     * Example: if that touch width were 48 dp, a widget without controls would need 252 dp.
     */
    private boolean fitsBigLayout(int height) {
        if (Build.VERSION.SDK_INT < 16) {
            return false;
        }
        // The height is converted from px to dp first, because getMinBigHeight returns dp.
        if (ViewUtils.pxToDp(context, height) < getMinBigHeight()) {
            return false;
        }
        int minWidth = 300;
        if (!settings.showControls){
            minWidth -= ResourceUtils.getDimensionDp(context.getResources(),R.dimen.widget_config_button_touch_width);
        }
        return (ViewUtils.pxToDp(context, widgetWidth) < minWidth) ? false : true;
    }

    public int getMinBigHeight(){
        return ViewUtils.dimenToDp(context, R.dimen.small_clock_widget_min_big_height);
    }
    
    private MomentModel momentModel;
    private Moment moment;
    private Location location;
    private PendingIntentProvider leftButton;
    private PendingIntentProvider rightButton;
    private int widgetHeight;
    private boolean showCalendar;

    public ForecastCellBase buildWidgetModel() {
        SmallClockWidget model = new SmallClockWidget();
        int layout = settings.boldFont ? R.layout.clock_small_widget_layout_bold : R.layout.clock_small_widget_layout;
        // The larger layouts are used only when the big layout fits. Bold or regular follows
        // settings.boldFont in both cases.
        if (fitsBigLayout(widgetHeight)){
            if (settings.boldFont){
                layout = R.layout.clock_small_widget_layout_58_bold;
            }
            else {
                layout = R.layout.clock_small_widget_layout_58;
            }
        }
        model.setLayoutRes(layout);
        int defaultBackground = settings.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
        int backgroundRes = backgroundOverride > 0 ? backgroundOverride : defaultBackground;
        model.backgroundRes = backgroundRes;

        Host host = Host.getInstance();
        String locationId = location.getResolvedId();
        String loadingLocationId = host.getLocationTimeUpdater().getLocationId();
        String homeId = host.getModel().getLocationManager().resolveHomeId();
        // A location counts as current when the time updater is tracking it and it isn't the home
        // location. Such widgets get a fixed background color at alpha 0.8, overriding the
        // settings.
        boolean isCurrentLocation = CoreUtil.equalsNullSafe(locationId, loadingLocationId) && !CoreUtil.equalsNullSafe(locationId, homeId);
        float alpha = settings.backgroundAlpha;
        int color = settings.backgroundColor;
        if (isCurrentLocation) {
            alpha = 0.8f;
            color = 0xff117eb1;
        }

        model.backgroundColor = color;
        model.alpha = alpha;
        ColorAdjuster.ColorState colorState = this.forecastStyle;
        // forecastStyle takes precedence over both the settings and the current-location colors.
        if (colorState != null) {
            model.backgroundColor = colorState.color;
            model.alpha = this.forecastStyle.alpha;
        }
        model.textColor = settings.textColor;

        if (useLegacyDate) {
            TimeFormat timeFormat = App.getInstance().getTimeFormat();
            // TimeFormat gives the clock text and a separate AM/PM part. An empty AM/PM string
            // hides that view.
            long local = moment.getCurrentLocalTime();
            model.setClockText(timeFormat.formatClock(local, false, false));
            String ampm = timeFormat.formatAmPmOnly(local);
            model.showAmPm = !TextUtils.isEmpty(ampm);
            model.setAmPmText(ampm);
            // The calendar fields also come from local time.
            long localTime = moment.getCurrentLocalTime();

            int month = TimeUtils.getMonth(localTime);
            int day = TimeUtils.getDayOfMonth(localTime);
            int d = TimeUtils.getDayOfWeek(localTime);
            @SuppressWarnings("unchecked")
            List<String> dayNames = DateNames.getTwoLetterDayNames();
            // The day of week is used minus one, while the month indexes its list directly, so the
            // two TimeUtils helpers number differently.
            String dayName = dayNames.get(d - 1);
            String dayFormatted = "" + day;
            @SuppressWarnings("unchecked")
            List<String> monthNames = DateNames.getShortMonthNames();
            String monthName = monthNames.get(month);
            String localeId = RsLocale.toLanguageCode(RsLocale.getLocale());
            String text = TimeUtils.formatLocalizedDate(dayName, monthName, dayFormatted, localeId);
            model.setDateText(text);
        }
        else {
            // Example: a zone of 3.0 hours plus a GMT correction of 30 minutes gives an offset of
            // 3.5, which is turned into a GMT offset string for the clock views.
            float offset = moment.getTimeZone() + (float) TimeUtils.getGmtCorrectionMinutes() / 60;
            model.setTimeZoneId(TimeUtils.toGmtOffsetString(offset));
            model.setDateFormat(getDatePattern());
        }

        LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
        LocationInfo info = locationInfoCollection.get(locationId);
        // Without LocationInfo, the method returns null before the title, weather and click
        // targets are set, so callers must handle null.
        if (info == null) {
            Logger.logSevere("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
            return null;
        }
        model.locationName = info.formatTitle();
		
		MomentWeather weather = momentModel.weather;
		model.setTemperatureText(WeatherUtil.formatTemperature(weather, false));
		// The icon is shown only for present, unexpired weather; the temperature text is set
		// regardless.
		boolean showWeatherIcon = weather.have && !weather.isExpired();
		model.setShowWeatherIcon(showWeatherIcon);
		model.setWeatherIconName(settings.iconSet);

		if (showWeatherIcon) {
			boolean isNight = momentModel.isNight();
			int id = WidgetIconHelper.getIconResource(settings.iconSet);
			// The picker's result is added as an offset to the icon set's base resource id, so
			// each set's icon resources must follow the picker's order.
			id += pickWeatherIcon(weather, isNight);
			model.weatherIconRes = id;
		}
		
		if (weather.have && !weather.isExpired()){
			formatWind(weather);
		}
		model.setShowButtons(settings.showControls);
		// Dimmed widgets draw the refresh button at alpha 0x33 out of 0xff.
		model.setRefreshTint(dimmed ? 0x33 : 0xff);
		// Click targets are attached only in calendar mode and when not dimmed. Otherwise this
		// model sets none.
		if (!dimmed && isShowCalendar()) {
			model.setRootClickIntent(WeatherWidgetController2.createUpdatePendingIntent(context, settings.widgetId, location.getId(), 6));
            Intent calendarIntent = IntentUtil.createClockIntent();
            PendingIntent clockPendingIntent = PendingIntent.getActivity(context, 0, calendarIntent, 0);
			model.setTimeClickIntent(clockPendingIntent);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The calendar component is named explicitly and attached only if an activity resolves
            // for it. On devices without it, the date simply has no click target.
            intent.setComponent(new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity"));
			if (IntentUtil.isIntentResolvable(context, intent)){
				model.setDateClickIntent(PendingIntent.getActivity(context, 0, intent, 0));
			}
			if (leftButton != null){
				model.setConfigClickIntent(leftButton.getPendingIntent());
			}
			if (rightButton != null){
				model.setRefreshClickIntent(rightButton.getPendingIntent());
			}
		}
        return model;
    }

	/**
	 * Returns null when the speed is NaN. Otherwise it formats the absolute speed and adds a gust
	 * range when gusts differ by more than 0.01. It then adds the unit, followed by either a
	 * localized "Variable" or the direction in parentheses. Example: speed 5 with gusts 8 gives
	 * "5-8", then the unit and the direction.
	 */
	protected String formatWind(MomentWeather weather) {
		Wind wind = weather.wind;
		float value = wind.speed.getValue();
		if (Float.isNaN(value)){
			return null;
		}

		String valueText = UnitManager.getInstance().formatValue("wind_speed", Math.abs(value), false);
		float gustsValue = wind.gustsSpeed.getValue();
		if (!(Float.isNaN(gustsValue) || Math.abs(Math.abs(value) - Math.abs(gustsValue)) <= 0.01)) {
			valueText = valueText + "-" + UnitManager.getInstance().formatValue("wind_speed", Math.abs(gustsValue), false);
		}
		String text = valueText + " " + Units.getPostfix(UnitManager.getInstance().getUnitSystem().getUnit("wind_speed"));
		if (wind.direction.variable) {
			text = text + " " + RsLocale.localize("Variable");
		}
		else {
			float windDirectionValue = wind.direction.getValue();
			if (!Float.isNaN(windDirectionValue)) {
				String directionText = WeatherUtil.formatWindDirection(windDirectionValue, true, false);
				text = text + " (" + directionText + ")";
			}
		}
		return text;
	}

	private int pickWeatherIcon(MomentWeather weather, boolean isNight) {
		WeatherIconPicker iconPicker = new WeatherIconPicker();
		return iconPicker.pickForDayTime(weather, isNight);
	}
	
	private String getDatePattern(){
		StringBuilder sb = new StringBuilder();
		// Before API 18 a fixed pattern is used. From API 18 the platform picks the locale's best
		// order for weekday, full month name and day.
		if (Build.VERSION.SDK_INT < 18)
		{
			sb.append("EE dd MMM");
		}
		else{
			String skeleton = "EE MMMM dd";
			sb.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton));
			
		}
		return sb.toString();
	}

	public void setDimmed(boolean dimmed) {
		this.dimmed = dimmed;
	}

	public void setLeftButton(PendingIntentProvider intentProvider) {
		leftButton = intentProvider;
	}
	public void setRightButton(PendingIntentProvider intentProvider) {
		rightButton = intentProvider;
	}


	public void setSettings(CellModel settings) {
		this.settings = settings;
	}

    public void setShowCalendar(boolean showCalendar) {
        this.showCalendar = showCalendar;
    }

    public boolean isShowCalendar() {
        return showCalendar;
    }
}
