/*
 * Builds the weather content of a notification from a MomentNotificationHolder. The compact
 * RemoteViews shows an icon, temperature, wind, place and feels-like text. When bigViewEnabled is
 * set, an expanded forecast strip is added whose current-weather section uses the same layout. The
 * constructor picks colors from the notification theme and creates a ForecastViewBuilder with two
 * PendingIntent factories for the forecast cells. setupNotification is the entry point, and the
 * status-bar icon is a drawable chosen by the rounded temperature.
 */
package yo.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeUtils;
import rs.lib.unit.UnitConverter;
import rs.lib.unit.Units;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitSystem;
import rs.lib.util.DisplayUtil;
import rs.lib.util.TextUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.build.settings.NotificationSettings;
import yo.host.ui.StoreNavigator;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.android.util.ViewUtils;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;
import yo.lib.yogl.ui.weather.WeatherIcon;
import yo.notification.forecast.ForecastViewBuilder;
import yo.notification.forecast.ForecastViewConfig;
import yo.widget.forecast.ActivityPendingIntentFactory;
import yo.widget.forecast.PendingIntentFactory;
import yo.widget.remoteviews.RemoteViewsHelper;

public class WeatherNotificationBuilder {

	/**
	 * Read again on every build, so each new view shows the holder's current weather and location.
	 */
	protected MomentNotificationHolder holder;
	private ForecastViewBuilder forecastView;
	private boolean bigViewEnabled;
	private boolean configureVisible;
	/**
	 * Null means no explicit color. The default theme sets only backgroundColor, to fully
	 * transparent, so fillCurrentWeather skips setTextColor for the top, bottom and temperature
	 * text.
	 */
	private Integer backgroundColor;
	private Integer topTextColor;
	private Integer bottomTextColor;

	public WeatherNotificationBuilder(MomentNotificationHolder holder) {
		this.holder = holder;
		String theme = NotificationSettings.getTheme();
		// A String switch throws NullPointerException if getTheme returns null. Any theme other
		// than "day" or "night" falls to the default.
		switch (theme) {
			case "day": {
				backgroundColor = 0xffffffff;
				topTextColor = 0xde000000;
				bottomTextColor = 0x8a000000;
				break;
			}
			case "night": {
				backgroundColor = 0xff000000;
				topTextColor = 0xffffffff;
				bottomTextColor = 0xb3ffffff;
				break;
			}
			default: {
				backgroundColor = 0x00000000;
				break;
			}
		}

		Context c = App.getInstance().getContext();

		// For the current cell, a free license outside debug mode opens the upgrade screen;
		// otherwise the forecast activity opens for that time. Other cells send a package-scoped
		// ACTION_FORECAST_ITEM_SELECTED broadcast that carries the location id, item type and
		// date.
		ActivityPendingIntentFactory itemIntentFactory = new ActivityPendingIntentFactory() {
			@Override
			public PendingIntent createPendingIntent(int type, boolean current, LocationInfo info, long time) {
				Context context = App.getInstance().getContext();
				if (current) {
					if (shouldShowForecast()) {
						return createActivityPendingIntent(context);
					}
					return createForecastPendingIntent(time, toItemRequestCode(type));
				}
				Intent intent = new Intent("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
				intent.setPackage(context.getPackageName());
				intent.putExtra("locationId", holder.getLocation().getId());
				intent.putExtra("extra_item_id", type);
				intent.putExtra("date", TimeUtils.formatDate(time));
				// A different request code per type keeps these PendingIntents apart. With
				// FLAG_UPDATE_CURRENT, a matching code would overwrite the extras of the existing
				// one.
				return PendingIntent.getBroadcast(context, toItemRequestCode(type), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			public PendingIntent createActivityPendingIntent(Context context) {
				return PendingIntent.getActivity(context, 31, StoreNavigator.getUpgradeIntent(context, 1), PendingIntent.FLAG_UPDATE_CURRENT);
			}
		};

		// Opens the activity from createIntent with the date-time text and the extras from
		// addTimeExtras, under request code type + 20.
		PendingIntentFactory forecastIntentFactory = new PendingIntentFactory() {
			@Override
			public PendingIntent createPendingIntent(int type, boolean current, LocationInfo info, long time) {
				Context context = App.getInstance().getContext();
				String dateText = TimeUtils.formatDateTime(time);
				Intent intent = OngoingNotificationController.createIntent(context, holder.getLocation().getId(), null, dateText);
				addTimeExtras(intent, info, time);
				return PendingIntent.getActivity(context, toForecastRequestCode(type), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		};

		ForecastViewConfig config = createForecastConfig();
		forecastView = new ForecastViewBuilder(c, holder.getLocation(), holder.getMoment(), config, itemIntentFactory, forecastIntentFactory);
		forecastView.setShowForecast(shouldShowForecast());
		int smallestWidthDp = DisplayUtil.getSmallestWidthDp(c);
		// Uses the device's smallest width in pixels, so the strip keeps the same width in either
		// orientation.
		forecastView.setWidth(ViewUtils.dpToPx(c, smallestWidthDp));
		// 8 is the value of View.GONE, which hides the title.
		forecastView.setTitleVisibility(8);
	}

	/**
	 * True only for a free license while debug logging is off. The same result enables the
	 * forecast flag and sends the current cell to the upgrade screen.
	 */
	private boolean shouldShowForecast() {
		return Host.getInstance().getModel().getLicenseManager().isFree() && !Logger.debugEnabled;
	}

	/**
	 * A time of 0 adds no "time" extra, leaving only the location id.
	 */
	protected void addTimeExtras(Intent intent, LocationInfo info, long time) {
		intent.putExtra("locationId", holder.getLocation().getId());
		if (time != 0L) {
			intent.putExtra("time", TimeUtils.formatDateTime(time));
		}
	}

    /**
     * Example: type 0 gives request code 1 here and 20 in toForecastRequestCode, so the two
     * factories use different codes for the same type.
     */
    protected int toItemRequestCode(int index) {
        return index + 1;
    }

	protected int toForecastRequestCode(int index) {
		return index + 20;
	}

	private ForecastViewConfig createForecastConfig() {
		ForecastViewConfig config = new ForecastViewConfig();
		config.timeCellLayoutId = R.layout.forecast_notification_time_cell;
		config.liveDayCellLayoutId = R.layout.forecast_live_day_cell_layout;
		config.dayCellLayoutId = R.layout.forecast_day_cell_layout;
		config.showTitle = false;
		config.showTimeCells = true;
		config.layoutId = R.layout.forecast_notification_layout;
		config.highlightEnabled = true;
		config.highlightColor = 0x21ffffff;
		config.textColor = ForecastViewBuilder.DEFAULT_TEXT_COLOR | 0xff000000;
		Context context = App.getInstance().getContext();
		config.cellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
		config.liveCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_width);
		int smallestWidthDp = DisplayUtil.getSmallestWidthDp(context);
		boolean largeScreen = context.getResources().getBoolean(R.bool.large_screen);
		// Large screens use 55% of the smallest width, so 600 dp gives 330 dp; other screens use
		// all of it.
		int forecastWidthDp = largeScreen ? Math.round(smallestWidthDp * 0.55f) : smallestWidthDp;
		int startPadding = 0;
		int endPadding = 0;
		int maxWidth = ViewUtils.dpToPx(context, forecastWidthDp) - config.liveCellWidth - endPadding - startPadding;
		// The live cell's width is subtracted first, then up to 10 regular cells are counted, plus
		// one. Example: 900 px left with 120 px cells gives 900 / 120 = 7, so cellCount is 8. Very
		// wide screens stop at 11.
		config.cellCount = 1 + Math.min(maxWidth / config.cellWidth, 10);
		config.iconSet = "color";
		String theme = NotificationSettings.getTheme();
		// Follows the constructor's theme switch. The night theme also switches to the
		// "colorBright" icon set, and the default leaves secondaryTextColor unset.
		switch (theme) {
			case "day":
				config.backgroundColor = 0xffffffff;
				config.secondaryTextColor = 0x8a000000;
				config.accentColor = 0xff658aa4;
				break;
			case "night":
				config.backgroundColor = 0xff000000;
				config.secondaryTextColor = 0xb3ffffff;
				config.accentColor = 0xff658aa4;
				config.iconSet = "colorBright";
				break;
			default:
				config.backgroundColor = 0x00000000;
				config.accentColor = 0xff658aa4;
				break;
		}
		return config;
	}

	/**
	 * Passes the date without time as the third createIntent argument. forecastIntentFactory
	 * instead passes date-time text as the fourth.
	 */
	private PendingIntent createForecastPendingIntent(long time, int requestCode) {
		Context context = App.getInstance().getContext();
		String timeXml = TimeUtils.formatDate(time);
		Intent intent = OngoingNotificationController.createIntent(context, holder.getLocation().getId(), timeXml, null);
		return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The compact view is always set. The big view is built only after setBigViewEnabled(true),
	 * and addForecastView refills its current-weather section.
	 */
	public void setupNotification(NotificationCompat.Builder builder) {
		buildCompactContent(builder);
		if (bigViewEnabled) {
			RemoteViews views = forecastView.createRemoteViews();
			addForecastView(views);
			builder.setCustomBigContentView(views);
		}
	}

	/**
	 * Shows the configure button only inside the big view. The flag is raised just for this fill
	 * and then cleared, so later compact fills hide the button whatever was set before.
	 */
	private void addForecastView(RemoteViews views) {
		Context context = App.getInstance().getContext();
		RemoteViews notificationLayout = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		setConfigureVisible(true);
		fillCurrentWeather(notificationLayout);
		views.removeAllViews(R.id.current_weather_section);
		views.addView(R.id.current_weather_section, notificationLayout);
		setConfigureVisible(false);
	}

	public void buildCompactContent(NotificationCompat.Builder builder) {
		builder.setContent(createStandardView());
		builder.setSmallIcon(getIconResource());
	}

	protected void fillCurrentWeather(RemoteViews notificationLayout) {
		Context context = App.getInstance().getContext();
		MomentModel momentModel = holder.getMomentModel();
		MomentWeather weather = momentModel.weather;
		// An id of -1 keeps the app icon name, but visibility is decided by comparing with
		// WeatherIcon.UNSUPPORTED. The drawable is looked up by name, and getIdentifier returns 0
		// when no drawable has that name.
		int weatherIconId = new yo.lib.yogl.ui.weather.WeatherIconPicker().pickForDayTime(weather, momentModel.isNight());
		String iconName = "ic_yowindow";
		if (weatherIconId != -1) {
			iconName = "weather_icons_color_large_" + TextUtil.twoDigits(weatherIconId);
		}
		boolean haveWeatherIcon = weatherIconId != WeatherIcon.UNSUPPORTED;
		notificationLayout.setImageViewResource(R.id.weather_icon, context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));

		notificationLayout.setViewVisibility(R.id.weather_icon, haveWeatherIcon ? View.VISIBLE : View.INVISIBLE);
		notificationLayout.setViewVisibility(R.id.weather_icon_background, haveWeatherIcon ? View.VISIBLE : View.INVISIBLE);


		Location location = holder.getLocation();

		// "?" is shown when the location has no id.
		String placeName = "?";
		String locationId = location.getId();
		if (locationId != null) {
			LocationInfo info = location.getInfo();
			placeName = info.formatTitle();
		}


		// Wind and feels-like text appear only when weather is present and not expired; otherwise
		// they stay empty.
		String wind = "";
		if (weather.have && !weather.isExpired()) {
			String windText = formatWind(weather);
			if (windText != null) {
				wind = String.format("%s %s", RsLocale.localize("Wind"), windText);
			}
		}
		// Two spaces separate the wind text from the place title only when wind text exists;
		// otherwise the top line is the title alone.
		String topText = wind;
		if (!TextUtils.isEmpty(topText)) {
			topText += "  ";
		}
		topText += placeName;

		String bottomText = "";
		if (weather.have && !weather.isExpired()) {
			String feelsLike = WeatherUtil.formatFeelsLike(weather);
			if (feelsLike != null) bottomText = feelsLike;
		}
		// With no weather and no network, "No connection" replaces the bottom text.
		if (!weather.have && !App.getInstance().isNetworkAvailable()) {
			bottomText = RsLocale.localize("No connection");
		}

		String temperatureText = WeatherUtil.formatTemperature(weather, false, true);

		// Pads a bare question mark with spaces, widening it in the view.
		if ("?".equals(temperatureText)) temperatureText = " ? ";

		notificationLayout.setTextViewText(R.id.top, topText);
		if (topTextColor != null) {
			notificationLayout.setTextColor(R.id.top, topTextColor);
		}
		notificationLayout.setTextViewText(R.id.bottom, bottomText);
		if (bottomTextColor != null) {
			notificationLayout.setTextColor(R.id.bottom, bottomTextColor);
		}

		notificationLayout.setTextViewText(R.id.temperature, temperatureText);
		// The temperature uses the bottom text color.
		if (bottomTextColor != null) {
			notificationLayout.setTextColor(R.id.temperature, bottomTextColor);
		}

		if (backgroundColor != null) {
			RemoteViewsHelper.setBackgroundColor(notificationLayout, R.id.notification_layout, backgroundColor);
		}
		// Fixed request codes 30 and 32 keep the settings and launch PendingIntents apart from
		// each other.
		notificationLayout.setViewVisibility(R.id.configure, configureVisible ? View.VISIBLE : View.GONE);
		Intent intent = new Intent(context, NotificationSettingsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 30, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationLayout.setOnClickPendingIntent(R.id.configure, pendingIntent);

		intent =  OngoingNotificationController.createLaunchIntent(context);
		pendingIntent = PendingIntent.getActivity(context, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationLayout.setOnClickPendingIntent(R.id.content, pendingIntent);
	}

    /**
     * Wraps a freshly filled notification_layout in the container of standard_notification_layout.
     * Each call builds new RemoteViews using the current configureVisible.
     */
    public RemoteViews createStandardView() {
		Context context = App.getInstance().getContext();
        RemoteViews standardLayout = new RemoteViews(context.getPackageName(), R.layout.standard_notification_layout);

        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        fillCurrentWeather(notificationLayout);

        standardLayout.removeAllViews(R.id.notification_container);
        standardLayout.addView(R.id.notification_container, notificationLayout);

        return standardLayout;
    }

	public void setBigViewEnabled(boolean b) {
		bigViewEnabled = b;
	}

	public void setSelectedDay(int selectedDay) {
		forecastView.setSelectedDay(selectedDay);
	}

	public void setConfigureVisible(boolean b) {
		configureVisible = b;
	}

	/**
	 * Turns the name from getIconName into a drawable id, which is 0 if no drawable has that name.
	 */
	public int getIconResource() {
		Context c = App.getInstance().getContext();
		String iconName = getIconName();
		return c.getResources().getIdentifier(iconName, "drawable", c.getPackageName());
	}

	/**
	 * Example: 23.6 rounds to "t24", -3.6 rounds to -4 and gives "t_4", and -0.4 rounds to 0 and
	 * gives "t0". An expired or NaN temperature gives "ic_yowindow_transparent".
	 */
	protected String getIconName() {
		MomentWeather weather = holder.getMomentModel().weather;
		float t = weather.temperature.getValue();
		UnitSystem lib = UnitManager.getInstance().findUnitSystem("cwf");
		String fromUnit = UnitManager.getInstance().getUnitSystem().getUnit("temperature");
		String toUnit = lib.getUnit("temperature");
		// Converts with UnitConverter between the app's current temperature unit and that of the
		// "cwf" unit system.
		t = UnitConverter.getInstance().convert(toUnit, fromUnit, t);
		String iconName = "ic_yowindow_transparent";
		if (weather.isExpired()) {
			t = Float.NaN;
		}
		if (!Float.isNaN(t)) {
			// Clamp to the range covered by the temperature icons
			int iTemperature;
			if (t >= 0) {
				if (t > 130) t = 130;
				iTemperature = Math.round(t);
			} else {
				if (t < -60) t = -60;
				iTemperature = Math.round(t);
			}
			iconName = (iTemperature >= 0) ?
					"t" + Integer.toString(iTemperature)
					: "t_" + Integer.toString(Math.abs(iTemperature));
		}
		return iconName;
	}

	/**
	 * Returns null only when speed is NaN. Speed and gust are formatted by magnitude, and the gust
	 * is added only if it is not NaN and differs from the speed by more than 0.01. Speed 5 with
	 * gust 9 gives speed text, a dash and gust text, while 5 with 5.005 gives speed only. The unit
	 * postfix follows, then "Variable" or the direction in parentheses; a NaN direction adds
	 * nothing.
	 */
	protected String formatWind(MomentWeather momentWeather) {
		Wind wind = momentWeather.wind;
		String windText = null;
		float speed = wind.speed.getValue();
		if (Float.isNaN(speed)) return windText;
		String speedText = UnitManager.getInstance().formatValue("wind_speed", Math.abs(speed), false);
		float gust = wind.gustsSpeed.getValue();
		boolean gustsPresent = !Float.isNaN(gust) && Math.abs(Math.abs(speed) - Math.abs(gust)) > 0.01;
		if (gustsPresent) {
			speedText += "-" + UnitManager.getInstance().formatValue("wind_speed", Math.abs(gust), false);
		}
		speedText += " " + Units.getPostfix(UnitManager.getInstance().getUnitSystem().getUnit("wind_speed"));
		windText = speedText;
		if (wind.direction.variable) {
			windText += " " + RsLocale.localize("Variable");
		} else {
			float windDirection = wind.direction.getValue();
			if (!Float.isNaN(windDirection)) {
				String directionText = "(" + WeatherUtil.formatWindDirection(windDirection, true, false) + ")";
				windText += " " + directionText;
			}
		}
		return windText;
	}

}
