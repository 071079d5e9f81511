/*
 * Builds the forecast widget's cell tree from a MomentModel and routes widget clicks back into
 * that model. setSize and setViewConfiguration store their inputs, and recalculateLayout derives a
 * LayoutConfig: layouts, visible day count, time columns and colours. buildLayout then creates one
 * DayCell per visible day plus an optional footer. It lets ForecastCellsBuilder fill the time bar
 * into the same container and adds the inspector cell on tall widgets. handleIntent and
 * applyMomentChange change the Moment shared with the cells builder and the inspector, and the
 * next build reads that Moment.
 */
package yo.widget.forecast.cell;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.unit.UnitManager;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.forecast.timebar.TimeBarStyle;
import yo.host.Host;
import yo.host.WidgetMomentChangeEvent;
import yo.host.task.LocationTimeUpdater;
import yo.lib.android.util.ViewUtils;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.yodata.YoNumber;
import yo.lib.yogl.ui.weather.WeatherIconPicker;
import yo.widget.WidgetConfig;
import yo.widget.forecast.ActivityPendingIntentFactory;
import yo.widget.forecast.ForecastWidgetListener;
import yo.widget.forecast.PendingIntentFactory;
import yo.widget.forecast.color.ColorAdjuster;
import yo.widget.inspector.SmallWidgetBuilder;

/**
 * Builds the remote views of a forecast widget: one cell per visible day (today first), an
 * optional footer with buttons, an optional time bar and an optional inspector cell. Call setSize
 * and setViewConfiguration before buildLayout, because buildLayout reads viewConfig and the sizes.
 */
public class ForecastViewController {
	private final WeatherIconPicker iconPicker;
	private Context context;
	/**
	 * Minimum widget height in dp for the regular (not smaller) cell layouts
	 */
	public int wideLayoutThreshold = 142;
	public Signal listeners = new Signal();
	public boolean showInspector = true;
	public boolean allowSelection = true;
	private ForecastCellsBuilder layoutBuilder;
	private final MomentModel momentModel;
	private final Moment moment;

	private ActivityPendingIntentFactory extraProvider;
	/**
	 * Index of the selected day cell, with 0 being today; it only affects styling while the time
	 * row is visible.
	 */
	private int selectedDay;
	/**
	 * Starts at -1, so the first setSize with a real width always counts as a change.
	 */
	private int widthDp = -1;
	/**
	 * Compared against ViewUtils.toPx thresholds, so it holds pixels; recalculateLayout converts
	 * it with toDp.
	 */
	private int heightDp;
	private LayoutConfig layoutConfig;
	/**
	 * True by default, so a controller that was never sized still builds the time bar; setSize
	 * derives it from the height.
	 */
	private boolean timeRowVisible = true;
	private boolean interactionEnabled = true;
	private ForecastWidgetListener footerProvider;
	private boolean previewMode;
    private boolean footerVisible;
	public boolean bottomAligned;

	private CellModel viewConfig;
	private boolean largeWidth;
	private boolean additionalSectionVisible;
	private PendingIntentFactory dataListener;
	private Date currentDate = new Date();
	private final SmallWidgetBuilder inspector;
	private final Location location;

	public ForecastViewController(MomentModel momentModel) {
		this.momentModel = momentModel;
		moment = momentModel.moment;
		location = momentModel.location;
		context = App.getInstance().getContext();
		layoutBuilder = new ForecastCellsBuilder(moment, location);
		inspector = new SmallWidgetBuilder(momentModel, location);
		iconPicker = new WeatherIconPicker(); 
	}
	
	public RemoteViews buildRemoteViews() {
		return buildLayout().createRemoteViews();
	}

    /**
     * recalculateLayout runs on every build, so setter changes since the last setSize take effect
     * here. viewConfig must already be set, because both the layout and the cell styling read it.
     */
    public ForecastCellBase buildLayout() {
		layoutBuilder.setExtendedMode(interactionEnabled);
		inspector.setClickEnabled(interactionEnabled);
		ForecastContainer container = new ForecastContainer();
		container.clearCells();
		recalculateLayout();
		container.setLayoutRes(layoutConfig.containerLayoutRes);
		container.setTimeBarVisible(timeRowVisible);
		if (timeRowVisible) {
			// Time cells go into the same container as the day cells; layoutBuilder.build() below
			// fills them in.
			layoutBuilder.setContainer(container);
		}
		inspector.settings = viewConfig;
		inspector.layoutConfig = layoutConfig;

		long dayStart = moment.getCachedDayStart();
	    for (int i = 0; i < layoutConfig.visibleCount; i++) {

			boolean isToday = (i == 0);

			DayCell cell;
			if (isToday) {
				cell = new TodayCell();
			} else {
				cell = new DayCell();
			}

		    // With a footer the item count is visibleCount + 1, so the last day cell is not the
		    // last item and the footer gets the right-edge rounding.
		    bindCellStyle(isToday, i, footerVisible ? layoutConfig.visibleCount + 1 : layoutConfig.visibleCount, cell);
			bindCell(isToday, i, dayStart, cell);
			container.addForecastCell(cell);
		}

		if (footerVisible) {
			ButtonsCell footerCell = new ButtonsCell();
			bindCellStyle(false, layoutConfig.visibleCount, layoutConfig.visibleCount + 1, footerCell);
			footerCell.setListener(footerProvider);
			container.addForecastCell(footerCell);
		}

		if (timeRowVisible) {
			layoutBuilder.setExtendedMode(interactionEnabled);
			layoutBuilder.setConfig(layoutConfig);
			layoutBuilder.setCellTemplate(viewConfig);
			// The value passed to setNightMode is false only when the background is nearly
			// transparent (alpha at most 0.02) and a day other than today is selected.
			boolean isNight = viewConfig.backgroundAlpha <= 0.02f;
			boolean isSelected = selectedDay == 0;
			boolean isDay = !isNight || isSelected;
			layoutBuilder.setNightMode(isDay);
			layoutBuilder.build();
		}
		// largeWidth comes from setSize, so the inspector appears only on widgets taller than the
		// wide threshold plus 70 dp.
		if (showInspector && largeWidth) {
			container.setAdditionalCell(inspector.build());
		}
		return container; 
	}

	private void bindCell(boolean isToday, int index, long dayStart, DayCell cell) {
		// Without a time row, every day cell is marked selected.
		boolean isSelected = !timeRowVisible || index == selectedDay;
		cell.setSelected(isSelected);
		// 15:00 of the cell's day
		long momentValue = TimeUtils.floorToDayIfSet(dayStart) + 15 * 60 * 60 * 1000L + index * 24 * 60 * 60 * 1000L;
		// Today with a time row sends 0 as its time; other cells send their 15:00 value. For
		// example, index 2 is 63 hours after the floored day start.
		long intentTime;

		if (isToday && timeRowVisible) {
            TodayCell todayCell = (TodayCell) cell;
			cell.setDayNameText(TimeUtils.formatDayName(dayStart, RsLocale.toLanguageCode(RsLocale.getLocale())));
			todayCell.setLocationName(location.getInfo().formatTitle());
            intentTime = 0;
		} else {
			cell.setDayNameText(formatDate(momentValue));
			intentTime = momentValue;
		}

		// The weekend check uses the 15:00 point of the day, not the day start.
		boolean weekend = location.getInfo().isWeekend(momentValue);
		cell.setUseSelectedTextColor(weekend);

		bindTemperature(isToday, momentValue, cell);
		if (interactionEnabled && extraProvider != null) {
			cell.setClickIntent(extraProvider.createPendingIntent(index, isSelected, location.getInfo(), intentTime));
		}
	}

	private void bindTemperature(boolean isToday, long momentValue, DayCell cell) {
		Location location = this.location;
		float timeZone = location.getInfo().getTimeZone();
		MomentWeather w;
		YoNumber temperature;

		if (isToday) {
			w = location.weather.current.getWeather();
			temperature = w.temperature;
		}
		else {
            ForecastWeather forecast = location.weather.forecast;
            // Converts local 15:00 to GMT: with timeZone 3 the lookup time is floorToDay plus 12
            // hours.
            long locationTime = TimeUtils.floorToDay(momentValue) + (long)((15 - timeZone) * 3600000f);
            WeatherPoint point = forecast.findForecastPointForGmt(locationTime);
            // Without a forecast point, the method returns before any temperature text or icon is
            // set on the cell.
            if (point == null) {
                return;
            }
            w = point.getWeather();
            temperature = new YoNumber();
            temperature.setValue(w.temperature.getValue());
            if (point.getNext() != null) {
                // t is the fraction of the point's interval already passed and is handed to
                // interpolate with the next point's temperature. A 12:00 to 18:00 point looked up
                // at 15:00 gives 0.5. The last point keeps its own value.
                float t = (locationTime - point.getStart()) / (float)(point.getEnd() - point.getStart());
                temperature.interpolate(point.getNext().getWeather().temperature, t);
            }
		}
		if (w == null) {
			return;
		}

		// Preview mode shows 25 regardless of the data, but the real icon and expiry state are
		// still used.
		if (previewMode) {
			temperature = new YoNumber();
			temperature.setValue(25);
		}
		String tempString = formatTemperature(temperature, w.isExpired());
		// Missing or expired weather hides the cell, yet its temperature text and icon index are
		// still set below ("?" when expired).
		if (!w.have || w.isExpired()) {
			cell.setVisible(false);
		}

		cell.setTemperatureText(tempString);
        cell.iconIndex = iconPicker.pickForDayTime(w, false);
	}

	private void bindCellStyle(boolean isToday, int index, int itemCount, DayCell cell) {
		// Here a cell counts as selected only with a visible time row, unlike in bindCell where no
		// time row marks every cell selected.
		boolean isSelected = index == selectedDay && timeRowVisible;

		cell.setLayoutRes(isToday ? layoutConfig.liveDayLayoutRes : layoutConfig.dayLayoutRes);
		cell.setHeight(heightDp);
		// -1 turns off text shrinking in TodayCell; without a time row, text shrinks when the
		// height is below 75 dp.
		cell.setCompactHeightDp(timeRowVisible ? -1 : 75);
		cell.setSelectedDayColor(0);
		cell.setUseImage(viewConfig.valid);

        cell.textColor = viewConfig.textColor;
        cell.iconId = viewConfig.iconSet;
        cell.alpha = viewConfig.backgroundAlpha;
        cell.backgroundColor = viewConfig.backgroundColor;

		cell.setSelectedTextColor(layoutConfig.backgroundColor);
		// Bold names and rounded corners need roundedCorners plus either a narrow layout with
		// selection allowed or a bottom-aligned widget without a time row.
		boolean isBoldName = viewConfig.roundedCorners && (!largeWidth && allowSelection || (bottomAligned && !timeRowVisible));

		cell.setBoldDayName(isBoldName);
		cell.setSelectedDayColor(layoutConfig.selectedDayColor);

		if (isToday) {
			TodayCell todayCell = (TodayCell) cell;
			todayCell.setTodayDateVisible(true);
			todayCell.setLocationVisible(timeRowVisible);
		}

		// Inspector colours are reset for each cell and then overwritten by the last cell that is
		// neither selected nor in night mode, so cell order decides their final value.
		inspector.backgroundColor = viewConfig.backgroundColor;
		inspector.backgroundAlpha = viewConfig.backgroundAlpha;

		boolean isNight = viewConfig.backgroundAlpha <= 0.02f;
		// at night the selection flag is inverted, except for the selected today cell
		if (isNight && (!isToday || !isSelected)) {
			isSelected = !isSelected;
		}

		// ColorAdjuster overrides the configured alpha and colour only when there is a time row,
		// and it uses the possibly inverted selection.
		if (timeRowVisible) {
			ColorAdjuster.ColorState res = ColorAdjuster.resolveColor(viewConfig, isSelected);
			cell.alpha = res.alpha;
			cell.backgroundColor = res.color;
		}
		if (!isSelected && !isNight) {
			inspector.backgroundColor = cell.backgroundColor;
			inspector.backgroundAlpha = cell.alpha;
		}

		int res = R.drawable.widget_rect_background;
		if (isBoldName) {
			// Index 0 rounds its left edge and the last item rounds its right edge, while middle
			// cells keep the plain rectangle. With bottom alignment and no footer, the last cell
			// also stays square.
			if (index == 0) {
				res = timeRowVisible ? R.drawable.widget_rect_background_left_top_rounded : (bottomAligned ? R.drawable.widget_rect_background_left_bottom_rounded : R.drawable.widget_rect_background_left_rounded);
			}
			else if (index == itemCount - 1 && !footerVisible) {
				res = timeRowVisible ? R.drawable.widget_rect_background_right_top_rounded : (bottomAligned ? R.drawable.widget_rect_background : R.drawable.widget_rect_background_right_rounded);
			}
			else if (index == itemCount - 1 && footerVisible) {
				res = timeRowVisible ?  R.drawable.widget_rect_background_right_top_rounded : (bottomAligned ? R.drawable.widget_rect_background_right_bottom_rounded : R.drawable.widget_rect_background_right_rounded);
			}
		}
		cell.backgroundRes = res;
	}

	/**
	 * Reads viewConfig.theme, so setViewConfiguration must come before any size change that
	 * triggers this.
	 */
	private void recalculateLayout() {
		int minVisibleCount = 5;
		int preferredCellWidth = 78;
		int maxTimeColumnCount = 9;
        int minTimeColumnCount = 3;
		int liveCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_width);

		int timeCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_width);

		// heightDp holds pixels, so it is converted to dp before the comparison with
		// wideLayoutThreshold.
		int tempHeight = ViewUtils.toDp(context, heightDp);
		int preferredCellWidthPx = ViewUtils.toPx(context, preferredCellWidth);
		int liveDayLayoutRes;
		int dayLayoutRes;
		int timeLayoutRes;
		// The regular layouts are used when the widget is tall enough or has no time row; without
		// a time row, the no-time-bar day layouts then replace them below.
		if (isWide(tempHeight) || !timeRowVisible) {
			liveDayLayoutRes = R.layout.forecast_widget_live_day_cell;
			dayLayoutRes = R.layout.forecast_widget_day_cell;
			timeLayoutRes = R.layout.forecast_widget_time_cell;
			// Only the regular layouts switch to dimension-based widths; the smaller layouts keep
			// 78 dp cells and use the live cell width for time columns.
			preferredCellWidthPx = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
			timeCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_time_cell_width);
		} else {
			liveDayLayoutRes = R.layout.forecast_widget_live_day_cell_smaller;
			dayLayoutRes = R.layout.forecast_widget_day_cell_smaller;
			timeLayoutRes = R.layout.forecast_widget_time_cell_smaller;
		}

		if (!timeRowVisible) {
			liveDayLayoutRes = R.layout.forecast_widget_live_day_cell_no_time_bar;
			dayLayoutRes = R.layout.forecast_widget_day_cell_no_time_bar;
		}

		int widgetWidth = widthDp;

		int buttonTouchWidth = footerVisible ? context.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width) : 0;
		int extraAvailableWidth = (footerVisible ? buttonTouchWidth: 0);
		int dayCount = location.weather.forecast.findForecastDayCount();
		// The limit is one less than the forecast day count; with no forecast days it is 5.
		int maxVisibleCount = dayCount > 0 ? dayCount -1 : minVisibleCount;
		// Example: a 1000 px width, a 200 px live cell, no footer and 150 px cells give 5. With
		// dayCount 8 (limit 7), visibleCount then becomes 6 including today.
		int visibleCountByCellWidth = (widgetWidth - liveCellWidth -  extraAvailableWidth) / preferredCellWidthPx;
		int visibleCount = Math.min(visibleCountByCellWidth, maxVisibleCount);
		visibleCount++; // including current day

		int timeColumnCount = widgetWidth / timeCellWidth;
		timeColumnCount = Math.max(Math.min(timeColumnCount, maxTimeColumnCount), minTimeColumnCount);
		// Decrements until the column count minus one divides 24, so clamped values end at 3, 4,
		// 5, 7 or 9. For example, 8 becomes 7 and 6 becomes 5, and 3 always stops the loop.
		while (24 % (timeColumnCount - 1) > 0) {
			timeColumnCount--;
		}
		int dayBackgroundColor = 0xff000000 | TimeBarStyle.defaultColor;

		LayoutConfig config = new LayoutConfig();

		boolean hasBackgroundColor = true;
		int backgroundColor;
		// Light uses a fixed colour, custom derives one from the text colour, and every other
		// theme uses the time bar's default colour made opaque.
		if (viewConfig.theme == WidgetConfig.THEME_LIGHT) {
			backgroundColor = -5302016;
		}
		else if (viewConfig.theme == WidgetConfig.THEME_CUSTOM) {
            // Keeps the brightness of textColor but forces hue 0 and a saturation and value of at
            // least 0.7.
            float[] hsv = new float[3];
            Color.colorToHSV(viewConfig.textColor, hsv);
            hsv[0] = 0;
            hsv[1] = Math.max(hsv[1], 0.7f);
            hsv[2] = Math.max(hsv[2], 0.7f);
            backgroundColor = Color.HSVToColor(hsv);
        }
		else {
			backgroundColor = dayBackgroundColor;
		}
		config.backgroundColor = backgroundColor;
		config.hasBackgroundColor = hasBackgroundColor;

		config.containerLayoutRes = R.layout.forecast_widget_layout;
		config.liveDayLayoutRes = liveDayLayoutRes;
		config.dayLayoutRes = dayLayoutRes;
		config.timeRowVisible = true;
		config.cellCount = timeColumnCount;
		config.layoutRes = timeLayoutRes;
		config.cellWidth = preferredCellWidthPx;
		config.liveCellWidth = liveCellWidth;
		config.visibleCount = visibleCount;

		// The whole config is replaced, so cells built later read only this latest calculation.
		this.layoutConfig = config;
	}

	private String formatDate(long momentValue) {
		String date = TimeUtils.formatDayName(momentValue, RsLocale.toLanguageCode(RsLocale.getLocale()));
		return date;
	}

	private String formatTemperature(YoNumber temperature, boolean expired) {
		float celsius = temperature.getValue();
		String tempString;
		// "?" covers expired weather and a temperature carrying an error. Otherwise the unit
		// manager formats the value and a degree sign is appended unless the unit system omits it.
		if (temperature == null || expired || temperature.error != null) {
			tempString = "?";
		}
		else {
			tempString = UnitManager.getInstance().formatValue("temperature", celsius, false);
			if (!UnitManager.getInstance().getUnitSystem().isNoDegreeSign()) {
				tempString += "\u00b0";
			}
		}
		return tempString;
	}


	public void setFooterVisible(boolean footerVisible) {
		this.footerVisible = footerVisible;
	}

	/**
	 * @return true if it is changed, otherwise false
	 */
	public boolean setSize(int w, int h, boolean portrait) {
		// Returns early when the size is unchanged, so neither the layout recalculation nor the
		// inspector resize happens.
		if (widthDp == w && heightDp == h) return false;
		widthDp = w;
		heightDp = h;

		// Height 0 counts as valid, so an unknown size keeps the time row; otherwise the height
		// must reach 115 dp in pixels.
		timeRowVisible = isValidHeight(h);
		// largeWidth depends only on the height, not on w.
		largeWidth = isLargeWidth(h);
		if (largeWidth) {
			inspector.onResize(w, h, portrait);
		}
		logDebug("setSize: widthDp=%d, heightDp=%d, isPortrait=%b, timeRowVisible=%b,myIsAdditionalSectionVisible=%b", ViewUtils.toDp(context, w), ViewUtils.toDp(context, h), portrait, timeRowVisible, largeWidth);

		recalculateLayout();
		return true;
	}

	private boolean isLargeWidth(int h) {
		// With the default threshold of 142, this needs a height above 212 dp converted to pixels.
		return isValidHeight(h) && h > ViewUtils.toPx(context, wideLayoutThreshold + 70);
	}

	private boolean isWide(int tempHeight) {
		return tempHeight >= wideLayoutThreshold;
	}

	private boolean isValidHeight(int heightDp) {
		return heightDp == 0 || heightDp >= ViewUtils.toPx(context, 115);
	}

	public void setSelectedDay(int selectedDay) {
		logDebug("setSelectedDay: %d", selectedDay);
		this.selectedDay = selectedDay;
	}

    public void setInteractionEnabled(boolean value) {
		interactionEnabled = value;
		logDebug("setInteractionEnabled: %b", value);

	}

	public void setViewConfiguration(CellModel update) {
		this.viewConfig = update;
		logDebug("setViewConfiguration: %s", update);

	}

	public void setExtraProvider(ActivityPendingIntentFactory extraProvider) {
		this.extraProvider = extraProvider;
	}

	public void setFooterProvider(ForecastWidgetListener footerProvider) {
		this.footerProvider = footerProvider;
	}

	private void logDebug(String format, Object... args) {
		Logger.logFormatted("ForecastViewController", format, args);
	}

	public void setDataListener(PendingIntentFactory dataListener) {
		this.dataListener = dataListener;
        layoutBuilder.setForecastListener(dataListener);
	}

	public void clearListeners() {
		listeners.removeAllListeners();
	}

	public void setAdditionalSectionVisible(boolean value) {
		additionalSectionVisible = value;
	}

	public int getPreferredCellWidth() {
		// The same 78 dp as recalculateLayout's default preferredCellWidth, returned in pixels.
		return ViewUtils.toPx(context, 78);
	}

	/**
	 * Handles a cell click. Target 7 goes to the inspector. Otherwise a date moves the moment to
	 * that day, a time sets the local time, and neither returns the moment to live. The moment is
	 * then passed to the location time updater and the model is reapplied.
	 */
	public void handleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
        String locationId = extras.getString("locationId");
        // Intents without a locationId are ignored before any moment change.
        if (locationId == null) return;
        int targetId = extras.getInt("extra_target_id");
		if (7 == targetId) {
			inspector.handleIntent(intent);
			return;
		}
        String dateText = extras.getString("date");
        long localDay = TimeUtils.parseDate(dateText);
        String timeText = extras.getString("time");
        long localTime = TimeUtils.parseDateTime(timeText);
        logDebug("onReceive: dateText=%s, timeText=%s", dateText, timeText);
        logDebug("onReceive: date=%d, localTime=%d", localDay, localTime);
        Moment moment = this.moment;
        // A date takes precedence over a time. The date is applied only when it is a different day
        // or the moment's day part is not "day"; with neither, the moment returns to live.
        if (localDay != 0) {
            long existingDay = moment.getLocalTime();
            long d = TimeUtils.daysBetween(existingDay, localDay);
            if (d != 0 || !"day".equals(moment.getDayPart())) {
                moment.setLocalDay(localDay);
            }
        }
        else if (localTime != 0) {
            moment.setLocalTime(localTime);
        } else {
            if (!moment.isLive()) {
				moment.goLive();
			}
        }
        LocationTimeUpdater locationTimeUpdater = Host.getInstance().getLocationTimeUpdater();
        // Only a present item id other than -1 updates the counter stored under this widget's id,
        // which needs viewConfig to be set.
        if (intent.hasExtra("extra_item_id")) {
            int itemId = intent.getIntExtra("extra_item_id", -1);
            if (itemId != -1) {
                int counter = intent.getExtras().getInt("extra_item_id");
                locationTimeUpdater.setCounter(viewConfig.widgetId, counter);
            }
        }
        // The changed moment is handed to the updater, change listeners are notified, and then the
        // model is invalidated and reapplied.
        locationTimeUpdater.setLocation(locationId, moment);
        moment.dispatchChange();
        this.momentModel.invalidateAll();
        momentModel.apply();
    }

    public void applyMomentChange(WidgetMomentChangeEvent e) {
        Moment moment = momentModel.moment;
        Location location = this.location;
        // A location matches by either its id or its resolved id. Events for another location send
        // this widget's moment back to live and notify; matching events copy the event moment
        // without dispatching here.
        if (!CoreUtil.equalsNullSafe(location.getId(), e.locationId) && !CoreUtil.equalsNullSafe(location.getResolvedId(), e.locationId)) {
            moment.goLive();
			moment.dispatchChange();
        } else {
			moment.assign(e.moment);
		}
    }

	public void onUpdate() {
	}

	public boolean isTimeRowVisible() {
		return timeRowVisible;
	}


}
