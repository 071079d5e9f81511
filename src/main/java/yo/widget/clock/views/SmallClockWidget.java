/*
 * Holds the display state of a small clock widget, filled through setters and public fields, and
 * turns it into RemoteViews in createRemoteViews. Texts are written with the shared text color
 * forced opaque. The date, AM/PM and clock views also receive a date format and time zone by
 * method name when those are set. Location and wind rows collapse when empty, while the weather
 * icon hides but keeps its space. The buttons row, icon tints and click intents are applied last.
 */
package yo.widget.clock.views;

import android.app.PendingIntent;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.WidgetIconHelper;
import yo.widget.forecast.cell.ForecastCellBase;
import yo.widget.remoteviews.RemoteViewsHelper;

/**
 * Small clock widget.
 */
public class SmallClockWidget extends ForecastCellBase {
    public String originalText;
    public String summaryText;
    public String locationName;
    public String windDirectionText;
    public String windSpeedText;
    private PendingIntent rootClickIntent;
    private PendingIntent timeClickIntent;
    private PendingIntent dateClickIntent;
    private PendingIntent configClickIntent;
    private String clockText;
    public boolean showAmPm;
    private String ampmText;
    private String dateText;
    private String dateFormat;
    private String timeZoneId;
    private String temperatureText;
    private boolean showWeatherIcon;
    @DrawableRes public int weatherIconRes;
    private boolean showButtons;
    private String weatherIconName;
    private int refreshTint;
    private PendingIntent refreshClickIntent;

    /**
     * The empty defaults keep the location and wind rows hidden until a value is assigned.
     */
    public SmallClockWidget() {
        setLayoutRes(R.layout.clock_small_widget_layout);
        originalText = "";
        summaryText = "";
        locationName = "";
        windDirectionText = "";
        windSpeedText = "";
    }

    @Override
    public RemoteViews createRemoteViews() {
        RemoteViews result = new RemoteViews(context.getPackageName(), layoutRes);
        result.setImageViewResource(R.id.widget_background, backgroundRes);
        // alpha is scaled by 255 into the 0-255 range (for example, 0.5 gives 127), and the color
        // is forced opaque so the alpha alone sets transparency.
        RemoteViewsHelper.setAlpha(result, R.id.widget_background, (int) (alpha * 255));
        RemoteViewsHelper.setColorFilter(result, R.id.widget_background, backgroundColor | 0xff000000);
        setTextWithColor(result, R.id.clock, clockText);
        // Visibility follows the public showAmPm flag; the AM/PM text and color are still written
        // when it is hidden.
        result.setViewVisibility(R.id.ampm, showAmPm ? View.VISIBLE : View.GONE);
        setTextWithColor(result, R.id.ampm, ampmText);
        setTextWithColor(result, R.id.date, dateText);
        // The same pattern goes to both the 24-hour and 12-hour format methods, so the date looks
        // the same whatever the device's hour setting is.
        if (!TextUtils.isEmpty(dateFormat)) {
            result.setCharSequence(R.id.date, "setFormat24Hour", dateFormat);
            result.setCharSequence(R.id.date, "setFormat12Hour", dateFormat);
        }
        // A time zone id is passed to all three time views by method name so they show that zone's
        // time; an empty id leaves them as they are.
        if (!TextUtils.isEmpty(timeZoneId)) {
            result.setString(R.id.date, "setTimeZone", timeZoneId);
            result.setString(R.id.ampm, "setTimeZone", timeZoneId);
            result.setString(R.id.clock, "setTimeZone", timeZoneId);
        }
        setOptionalText(result, R.id.location_name, locationName);
        setOptionalText(result, R.id.wind, windSpeedText);
        setTextWithColor(result, R.id.temperature, temperatureText);
        // INVISIBLE keeps the icon's space, so the layout does not shift when the icon is hidden.
        result.setViewVisibility(R.id.weather_icon, showWeatherIcon ? View.VISIBLE : View.INVISIBLE);
        if (showWeatherIcon) {
            WidgetIconHelper.applyIconStyle(result, R.id.weather_icon, weatherIconName, weatherIconRes);
        }

        result.setViewVisibility(R.id.buttons_container, showButtons ? View.VISIBLE : View.GONE);
        // Both button icons take the text color, and the refresh icon's alpha comes from
        // refreshTint on the same 0-255 scale used for the background.
        RemoteViewsHelper.setColorFilter(result, R.id.iv_configuration, textColor);
        RemoteViewsHelper.setColorFilter(result, R.id.iv_refresh, textColor);
        RemoteViewsHelper.setAlpha(result, R.id.iv_refresh, refreshTint);

        // Root, configuration and refresh intents are set as given, while the time and date
        // handlers are attached only when non-null.
        result.setOnClickPendingIntent(R.id.root, rootClickIntent);
        if (timeClickIntent != null) {
            result.setOnClickPendingIntent(R.id.time, timeClickIntent);
        }
        if (dateClickIntent != null) {
            result.setOnClickPendingIntent(R.id.date, dateClickIntent);
        }
        result.setOnClickPendingIntent(R.id.btn_configuration, configClickIntent);
        result.setOnClickPendingIntent(R.id.btn_refresh, refreshClickIntent);

        return result;
    }

    /**
     * A null text leaves the view's current text but still applies the color with full alpha.
     */
    private void setTextWithColor(RemoteViews parent, @IdRes int resId, String text) {
        if (text != null) {
            parent.setTextViewText(resId, text);
        }
        parent.setTextColor(resId, 0xff000000 | textColor);
    }

    /**
     * Null or empty text hides the view with GONE, which removes its space; otherwise the view is
     * shown and filled.
     */
    private void setOptionalText(RemoteViews parent, int resId, String text) {
        boolean show = !TextUtils.isEmpty(text);
        parent.setViewVisibility(resId, show ? View.VISIBLE : View.GONE);
        if (show) {
            setTextWithColor(parent, resId, text);
        }
    }

    public void setClockText(String text) {
        this.clockText = text;
    }

    public void setAmPmText(String text) {
        ampmText = text;
    }

    public void setDateText(String text) {
        this.dateText = text;
    }

    public void setDateFormat(String value) {
        dateFormat = value;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public void setTemperatureText(String text) {
        this.temperatureText = text;
    }

    public void setWeatherIconName(String iconName) {
        this.weatherIconName = iconName;
    }

    public void setShowWeatherIcon(boolean value) {
        showWeatherIcon = value;
    }

    public void setRootClickIntent(PendingIntent intent) {
        this.rootClickIntent = intent;
    }

    public void setTimeClickIntent(PendingIntent intent) {
        this.timeClickIntent = intent;
    }

    public void setDateClickIntent(PendingIntent intent) {
        this.dateClickIntent = intent;
    }

    public void setConfigClickIntent(PendingIntent intent) {
        this.configClickIntent = intent;
    }

    public void setRefreshClickIntent(PendingIntent refreshClickIntent) {
        this.refreshClickIntent = refreshClickIntent;
    }

    public void setShowButtons(boolean showButtons) {
        this.showButtons = showButtons;
    }

    public void setRefreshTint(int tint) {
        this.refreshTint = tint;
    }
}
