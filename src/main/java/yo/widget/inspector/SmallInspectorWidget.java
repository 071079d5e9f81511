/*
 * Renders a compact cell into RemoteViews: background tint and alpha, weather icon, temperature,
 * wind and feels-like lines, and a click intent, all read from public fields a builder fills
 * before createRemoteViews is called.
 */
package yo.widget.inspector;

import android.app.PendingIntent;
import android.support.annotation.IdRes;
import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.WidgetIconHelper;
import yo.widget.forecast.cell.ForecastCellBase;
import yo.widget.remoteviews.RemoteViewsHelper;

public class SmallInspectorWidget extends ForecastCellBase {

  public boolean showIcon;
  public String iconCode;
  public int iconColorIndex;
  public String temperatureText;
  public String feelsLikeText;
  public String windText;

  public PendingIntent clickIntent;

	public SmallInspectorWidget() {
		super();
		setLayoutRes(R.layout.small_inspector_layout);
	}

	@Override
	public RemoteViews createRemoteViews() {
		RemoteViews v = new RemoteViews(this.context.getPackageName(), layoutRes);

    v.setImageViewResource(R.id.widget_background, backgroundRes);
    // Alpha runs from 0 to 1 and is scaled to 0..255 by truncation, so 0.5 gives 127.
    RemoteViewsHelper.setAlpha(v, R.id.widget_background, (int)(alpha * 255));
    // The top byte is forced to opaque so only the view alpha above controls transparency.
    RemoteViewsHelper.setColorFilter(v, R.id.widget_background, 0xff000000 | backgroundColor);

    // INVISIBLE keeps the icon's space, so the text lines do not shift when weather is missing.
    v.setViewVisibility(R.id.weather_icon, showIcon ? View.VISIBLE : View.INVISIBLE);
    if (showIcon) {
      WidgetIconHelper.applyIconStyle(v, R.id.weather_icon, iconCode, iconColorIndex);
    }

    setLineText(v, R.id.temperature, temperatureText);
    setLineText(v, R.id.top, windText);
    setLineText(v, R.id.bottom, feelsLikeText);

    v.setOnClickPendingIntent(R.id.root, clickIntent);

		return v;
	}

  private void setLineText(RemoteViews v, @IdRes int id, String text) {
    // A null text leaves the layout's own text in place, but the text color is still applied.
    if (text != null) {
      v.setTextViewText(id, text);
    }
    v.setTextColor(id, 0xff000000 | textColor);
  }
}
