/*
 * Fills a ForecastContainer's time bar with config.cellCount cells spread evenly over the local
 * day from 0 to 24 hours. build needs setCellTemplate, setConfig and setContainer first. It sets
 * the shared index state (dayStartMillis, nowIndex, currentHourIndex, weatherIconBase) that every
 * fill step then reads. For each cell it sets the style, hour label, temperature and weather icon,
 * and in extended mode, for cells from the current hour on, a click intent from the
 * PendingIntentFactory. The live cell takes its icon and temperature from current weather and the
 * other cells take them from the forecast.
 */
package yo.widget.forecast.cell;

import java.util.ArrayList;
import java.util.List;

import rs.lib.App;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.unit.UnitManager;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;

import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.yogl.ui.weather.WeatherIconPicker;
import yo.widget.WidgetIconHelper;
import yo.widget.forecast.PendingIntentFactory;
import yo.widget.forecast.color.ColorAdjuster;

public class ForecastCellsBuilder {
    private final Moment moment;
    private final Location location;
    private final WeatherIconPicker iconPicker;
    private final SunMoonStateComputer positionCalc;
    private ForecastContainer container;
    private LayoutConfig config;
    private boolean isNight;
    private CellModel cellTemplate;

    /**
     * Resource id of the first icon in the template's icon set; each cell's precipitation is this
     * plus the converted weather id.
     */
    private int weatherIconBase;
    /**
     * Cell holding the present hour when the moment is on the cached day, else -1, which puts
     * every index at or after it.
     */
    private int currentHourIndex;
    /**
     * Cell for the moment's own time, set only when the moment has no day part and is not live; -1
     * otherwise.
     */
    private int nowIndex;
    /**
     * Holds the moment's local time, not midnight; gmtAtIndex and fillCellIntent floor it to the
     * day themselves.
     */
    private long dayStartMillis;
    private boolean hideTemperature = false;
    private boolean extendedMode;
    private PendingIntentFactory forecastListener;

    public ForecastCellsBuilder(Moment moment, Location location) {
        this.moment = moment;
        this.location = location;
        iconPicker = new WeatherIconPicker();
        positionCalc = new SunMoonStateComputer();
    }

    public void setContainer(ForecastContainer container) {
        this.container = container;
    }

    public void build() {
        weatherIconBase = WidgetIconHelper.getIconResource(cellTemplate.iconSet);

        dayStartMillis = moment.getCurrentLocalTime();
        nowIndex = -1;
        boolean isCurrentConditions = moment.getDayPart() == null && !moment.isLive();
        if (isCurrentConditions) {
            // Example: with 25 cells and a real hour of 13.5, toIndex gives (int)(13.5 / 25 * 25)
            // = 13.
            nowIndex = toIndex(TimeUtils.getRealHour(dayStartMillis));
        }

        currentHourIndex = computeCurrentIndex();

        List<ForecastCellBase> cells = new ArrayList<>(config.cellCount);
        for (int i = 0; i < config.cellCount; i++) {
            DayCell2 cell = new DayCell2();
            fillCellStyle(i, cell);
            fillCellLabels(i, cell);
            // Cells before the present hour get no click intent; with currentHourIndex at -1,
            // every cell qualifies in extended mode.
            if (i >= currentHourIndex && extendedMode) {
                fillCellIntent(i, cell);
            }
            cells.add(cell);
            // The cells are appended to the container's time-bar list in order, so calling build
            // twice without clearCells adds them twice.
            container.addTimeBarCell(cell);
        }
    }

    /**
     * Uses the real current time in the location's zone, so a present-hour cell exists only on the
     * cached day.
     */
    private int computeCurrentIndex() {
        if (moment.isOnCachedDay()) {
            return toIndex(TimeUtils.getRealHour(TimeUtils.getNowInZone(moment.getTimeZone())));
        }
        return -1;
    }

    private void fillCellIntent(int i, DayCell2 cell) {
        long selectedTime = 0L;
        // The present-hour cell and earlier cells pass selectedTime 0. Later cells pass the local
        // millis of their hour, e.g. index 6 of 25 cells is 6 * 24 / 24 = 6 hours, which adds
        // 21,600,000 ms to midnight.
        if (i > currentHourIndex) {
            long t = TimeUtils.floorToDay(dayStartMillis);
            float hours = indexToHours(i, config.cellCount);
            // keep the last cell one minute before midnight
            if (hours == 24) hours -= 1f / 60;
            t += (long)(hours * 3.6E06F);
            selectedTime = t;
        }

        // Parsed as (i == currentHourIndex && nowIndex == -1) || i == nowIndex, so the live cell
        // is selected only when nowIndex is unset, and otherwise the nowIndex cell is.
        boolean selected = i == currentHourIndex && nowIndex == -1 || i == nowIndex;

        PendingIntentFactory f = forecastListener;
        if (f != null) {
            cell.clickIntent = f.createPendingIntent(i, selected, location.getInfo(), selectedTime);
        }
    }

    /**
     * Scales hours / 25 over cellCount and truncates, e.g. 23.9 hours with 25 cells gives 23.
     */
    private int toIndex(float hours) {
        return (int) (hours / 25 * config.cellCount);
    }

    private void fillCellStyle(int i, DayCell2 cell) {
        cell.fadeEnabled = config.fadeEnabled;
        float nowHours = TimeUtils.getRealHour(dayStartMillis);
        float currentCellHours = indexToHours(i, config.cellCount);
        // A cell counts as now when its hour equals the moment's local hour exactly, or when it is
        // the 24-hour cell and nowIndex points at it. With 25 cells, 6.0 hours matches cell 6 and
        // 6.5 hours matches no cell. Both cases need nowIndex to be set.
        boolean isNow = nowHours == currentCellHours || currentCellHours == 24 && nowIndex == i;
        isNow = isNow && nowIndex != -1;

        ColorAdjuster.ColorState state = ColorAdjuster.resolveColor(cellTemplate, isNight);
        cell.alpha = state.alpha;
        cell.backgroundColor = state.color;
        // The now cell replaces the resolved colour with a fixed colour at 0.8 alpha.
        if (isNow) {
            cell.alpha = 0.8f;
            cell.backgroundColor = 0x117EB1;
        }

        int backgroundResource = R.drawable.widget_rect_background;
        // Only the outer bottom corners are rounded, left on the first cell and right on the last;
        // with a single cell, the first branch wins.
        if (cellTemplate.roundedCorners && i == 0) {
            backgroundResource = R.drawable.widget_rect_background_left_bottom_rounded;
        }
        else if (cellTemplate.roundedCorners && i == config.cellCount - 1) {
            backgroundResource = R.drawable.widget_rect_background_right_bottom_rounded;
        }
        cell.backgroundResource = backgroundResource;
        cell.setLayoutRes(config.layoutRes);
        cell.textColor2 = cellTemplate.textColor;
        cell.iconName = cellTemplate.iconSet;
    }

    private void fillCellLabels(int i, DayCell2 cell) {
        cell.timeText = labelAt(i);
        cell.detailText = temperatureText(i);
        fillCellWeather(cell, i);
    }

    /**
     * Cells before the present hour, and cells where no weather id is found, keep their icon
     * unset. The live cell on the cached day uses current weather; other cells use the forecast
     * point found for the cell's GMT time.
     */
    private void fillCellWeather(DayCell2 cell, int i) {
        boolean isCurrentlyLive = i == currentHourIndex;

        if (i >= currentHourIndex) {
            boolean night = isNightAt(i);
            String weatherId = null;

            if (moment.isOnCachedDay() && isCurrentlyLive) {
                weatherId = iconPicker.pickWeatherId(location.weather.current.weather);
            } else {
                ForecastWeather forecast = location.weather.forecast;

                List<WeatherPoint> forecastPoints = forecast.forecastPoints;
                int forecastIndex = forecast.findForecastPointIndexForGmt(gmtAtIndex(i));
                if (forecastIndex != -1) {
                    WeatherPoint weatherPoint = forecastPoints.get(forecastIndex);
                    weatherId = iconPicker.pickWeatherId(weatherPoint.getWeather());
                }
            }
            if (weatherId == null) return;

            int iconId = convertWeatherId(weatherId, night);
            cell.precipitation = weatherIconBase + iconId;
        }
    }

    /**
     * Night means the sun's elevation is below 0 at the cell's GMT time, seen from the location's
     * earth position.
     */
    private boolean isNightAt(int i) {
        LocationInfo info = location.getInfo();
        positionCalc.setTime(gmtAtIndex(i));
        return positionCalc.getSunPosition(info.getEarthPosition()).elevation < 0;
    }

    private int convertWeatherId(String id, boolean night) {
        if (id == null) return -1;
        return iconPicker.convertForDayTime(id, night);
    }

    /**
     * The live cell on the cached day uses the current temperature unless it has expired. Later
     * cells on the cached day, and every cell on other days, use the forecast temperature at the
     * cell's GMT time. Earlier cells and NaN values return null.
     */
    private String temperatureText(int i) {
        float t = Float.NaN;

        if (moment.isOnCachedDay() && i == currentHourIndex) {
            MomentWeather momentWeather = location.weather.current.weather;
            t = momentWeather.temperature.value;
            if (momentWeather.isExpired()) t = Float.NaN;
        }
        else if (!moment.isOnCachedDay() || i >= currentHourIndex) {
            t = location.weather.forecast.findTemperatureForGmt(gmtAtIndex(i));
        }
        if (Float.isNaN(t)) return null;

        return hideTemperature ? "+25" : formatTemperature(t);
    }

    private String formatTemperature(float t) {
        String r = UnitManager.getInstance().formatValue("temperature", t, false);
        // Non-metric systems get a degree sign appended to the formatted value.
        if (!UnitManager.getInstance().getUnitSystem().isMetric()) {
            r += "°";
        }
        return r;
    }

    /**
     * Converts a cell's local hour to GMT as local midnight plus the cell hour minus the zone
     * offset, e.g. index 12 of 25 cells in zone +3 gives midnight + 12 h − 3 h = midnight + 9 h.
     */
    private long gmtAtIndex(int i) {
        long t = TimeUtils.floorToDay(dayStartMillis);
        long zoneMillis = (long) (moment.getTimeZone() * 3.6E06F);
        t += (long) (indexToHours(i, config.cellCount) * 3.6E06F) - zoneMillis;
        return t;
    }

    /**
     * Cells before the present hour are blank and the present-hour cell shows a dot; when
     * currentHourIndex is -1, every cell shows its clock hour.
     */
    private CharSequence labelAt(int i) {
        if (i < currentHourIndex && i > 0) return "";
        if (i == currentHourIndex) return "●";
        if(i == 0 && i < currentHourIndex) return "";

        float hours = hoursAtIndex(i);
        return formatHour(hours);
    }

    /**
     * Gives the same value as indexToHours, e.g. index 3 of 25 cells gives 3.0 hours.
     */
    private float hoursAtIndex(int i) {
        return (float) i / (config.cellCount - 1) * 24;
    }

    private static float indexToHours(int i, int cellCount) {
        return (float) (i * 24) / ((float) (cellCount - 1));
    }

    /**
     * Formats the hour on today's date. In 24-hour mode the 24-hour cell is forced to read 24:00.
     * In 12-hour mode a time whose hour is 0 is rebuilt as the formatted hour, a space and the
     * AM/PM marker.
     */
    private String formatHour(float h) {
        App app = App.getInstance();
        boolean showAmPm = true;
        TimeFormat timeFormat = app.getTimeFormat();
        long time = TimeUtils.getDateAt(TimeUtils.getNowWithoutZone(), h);
        String text = timeFormat.formatClock(time, false, showAmPm);
        if (timeFormat.is24Hour()) {
            if (h == 24) {
                text = "24:00";
            }
        }
        else {
            int hour = TimeUtils.getHour(time);
            if (TimeUtils.getHour(time) == 0) {
                String hourString = timeFormat.formatHour(time);
                if (showAmPm && hour < 12) {
                    text = hourString + " " + timeFormat.formatAmPmOnly(time);
                }
                else {
                    text = hourString + ":00";
                }
            }
        }

        return text;
    }

    public void setConfig(LayoutConfig value) {
        config = value;
    }

    public void setCellTemplate(CellModel value) {
         cellTemplate = value;
    }

    public void setExtendedMode(boolean b) {
        extendedMode = b;
    }

    public void setForecastListener(PendingIntentFactory f) {
        forecastListener = f;
    }

    public void setNightMode(boolean b) {
        isNight = b;
    }
}
