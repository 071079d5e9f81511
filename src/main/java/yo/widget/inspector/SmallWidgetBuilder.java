/*
 * Turns a moment model and location into a SmallInspectorWidget: the caller sets settings,
 * background color and alpha, and click enabling, then build copies style fields and formats
 * weather into the widget. handleIntent either points the host's location time updater at another
 * location or opens the weather activity for this one.
 */
package yo.widget.inspector;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import rs.lib.App;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.unit.Units;
import rs.lib.unit.UnitManager;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.task.LocationTimeUpdater;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;
import yo.lib.yogl.ui.weather.WeatherIconPicker;
import yo.widget.WeatherWidgetController2;
import yo.widget.WidgetIconHelper;
import yo.widget.forecast.cell.CellModel;
import yo.widget.forecast.cell.ForecastCellBase;
import yo.widget.forecast.cell.LayoutConfig;

public class SmallWidgetBuilder {
  private final Location location;
  private final MomentModel model;
  /**
   * Must be set before build, since both bind steps read icon set, widget id, corner style and
   * text color from it.
   */
  public CellModel settings;
  public LayoutConfig layoutConfig;
  public int backgroundColor;
  public float backgroundAlpha;
  private Context context = App.getInstance().getContext();
  private boolean clickEnabled;

  public SmallWidgetBuilder(MomentModel mm, Location location) {
    this.location = location;
    this.model = mm;
  }

  public ForecastCellBase build () {
    SmallInspectorWidget w = new SmallInspectorWidget();
    bindStyle(w);
    bindWeather(w);
    return w;
  }

  private void bindWeather(SmallInspectorWidget w) {
    MomentWeather weather = model.weather;
    // The icon shows only when weather is present and not expired.
    int show = weather.have && !weather.isExpired() ? View.VISIBLE : View.INVISIBLE;
    w.showIcon = show == View.VISIBLE;
    w.iconCode = settings.iconSet;

    boolean isNight = this.model.isNight();
    int iconType = pickIcon(weather, isNight);
    int iconOffset = WidgetIconHelper.getIconResource(settings.iconSet);
    // The icon id is the icon set's resource offset plus the picked type, and it is handed to the
    // widget as its icon color index.
    int iconId = iconOffset + iconType;

    w.iconColorIndex = iconId;

    String temperatureText = null;

    // Wind and feels-like lines are set only for present, unexpired weather; otherwise the fields
    // stay null and the layout's text is kept.
    if (weather.have && !weather.isExpired()) {
      String windText = this.formatWind(weather);
      if (windText != null) {
        windText = RsLocale.localize("Wind") + " " + windText;
        w.windText = windText;
      }
    }

    if (weather.have && !weather.isExpired()) {
      temperatureText = WeatherUtil.formatFeelsLike(weather);
      if (temperatureText != null) {
        w.feelsLikeText = temperatureText;
      }
    }

    // Temperature is formatted in every case, even when the weather is expired.
    temperatureText = WeatherUtil.formatTemperature(weather, false, true);
    w.temperatureText = temperatureText;

    // The update intent is built every time but attached only when clicks are enabled; without it
    // the root has no click action.
    PendingIntent pendingIntent = WeatherWidgetController2.createUpdatePendingIntent(context, settings.widgetId, location.getId(), 7);
    if (isClickEnabled()) {
      w.clickIntent = pendingIntent;
    }
  }

  private void bindStyle(SmallInspectorWidget w) {
    w.backgroundColor = backgroundColor;
    w.alpha = backgroundAlpha;
    // The roundedCorners flag here chooses between rounded-top and square backgrounds.
    w.backgroundRes = settings.roundedCorners ? R.drawable.small_widget_top_rounded_background : R.drawable.small_widget_square_background ;
    w.textColor = settings.textColor;
  }

  private int pickIcon(MomentWeather weather, boolean isNight) {
    WeatherIconPicker iconPicker = new WeatherIconPicker();
    return iconPicker.pickForDayTime(weather, isNight);
  }

  protected String formatWind(MomentWeather weather) {
    Wind wind = weather.wind;
    float speed = wind.speed.getValue();
    // A NaN speed yields null, so no wind line is set.
    if (Float.isNaN(speed)) return null;
    String result = UnitManager.getInstance().formatValue("wind_speed", Math.abs(speed), false);
    float gustsSpeed = wind.gustsSpeed.getValue();
    // Speeds use absolute values and a gust range is added only when gusts differ by more than
    // 0.01, so speed 5 with gusts 8 gives a range such as 5-8, while speed -3 with gusts 3 gives
    // just 3.
    if (!Float.isNaN(gustsSpeed) && Math.abs(Math.abs(speed) - Math.abs(gustsSpeed)) > 0.01) {
      result += "-" + UnitManager.getInstance().formatValue("wind_speed", Math.abs(gustsSpeed), false);
    }
    result += " " + Units.getPostfix(UnitManager.getInstance().getUnitSystem().getUnit("wind_speed"));

    // A variable direction replaces the bracketed compass text with the localized word.
    if (wind.direction.variable) {
      result = result + " " + RsLocale.localize("Variable");
    }
    else {
      float degree = wind.direction.getValue();
      if (!Float.isNaN(degree)) {
        result = result + " (" + WeatherUtil.formatWindDirection(degree, true, false) + ")";
      }
    }

    return result;
  }

  public void handleIntent(Intent intent) {
    if (model == null) return;
    String locationId = intent.getExtras().getString("locationId");
    if (locationId == null) return;
    // When no switch happens, the weather activity opens for this builder's location instead.
    if (switchLocation(locationId)) return;
    WeatherWidgetController2.openWeatherActivity(context, location.getId(), null, null);
  }

  protected boolean switchLocation(String locationId) {
    // A switch is attempted only while the host is paused; otherwise false sends the caller to
    // open the weather activity.
    boolean ok = Host.getInstance().isPaused();
    if (!ok) return false;
    LocationTimeUpdater timeUpdater = Host.getInstance().getLocationTimeUpdater();
    Moment clonedMoment;
    Moment currentTime = this.model.moment;
    // This is the model's own Moment instance, not a copy, so the updater receives the same
    // object.
    clonedMoment = currentTime;
    LocationManager m = Host.getInstance().getModel().getLocationManager();
    String currentLocationId = timeUpdater.getLocationId();
    String resolvedLocationId = m.resolveId(currentLocationId);
    // When the updater already has the same moment and the location matches by raw or resolved id,
    // there is nothing to switch.
    if (timeUpdater.getMoment().equals(clonedMoment) && (CoreUtil.equalsNullSafe(currentLocationId, locationId) || CoreUtil.equalsNullSafe(resolvedLocationId, locationId))) {
      return false;
    }
    timeUpdater.setLocation(locationId, clonedMoment);
    return true;
  }

  public void setClickEnabled(boolean b) {
    clickEnabled = b;
  }

  public boolean isClickEnabled() {
    return clickEnabled;
  }

  public void onResize(int w, int h, boolean s) {

  }
}
