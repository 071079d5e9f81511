/*
 * Renders one forecast cell into RemoteViews. createRemoteViews inflates layoutRes and runs the
 * bind steps for time text, detail text, precipitation icon and background. It then attaches the
 * click intent and the highlight colour to the cell view. The public fields are filled by the
 * caller first; alpha, backgroundColor, context and layoutRes come from ForecastCellBase.
 */
package yo.widget.forecast.cell;

import android.app.PendingIntent;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.WidgetIconHelper;
import yo.widget.remoteviews.RemoteViewsHelper;

public class DayCell2 extends ForecastCellBase {

	public CharSequence timeText;
	public CharSequence detailText;
	public String iconName;

	public int precipitation;

	/**
	 * Null leaves both text views with the colours from the layout.
	 */
	public Integer textColor2;

	@DrawableRes
	public int backgroundResource;
	public int highlightLevel;
	/**
	 * When enabled, the time text alpha follows the cell alpha; otherwise it is half transparent
	 */
	public boolean fadeEnabled;
	public PendingIntent clickIntent;

	@Override
	public RemoteViews createRemoteViews() {
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutRes);
		bindTimeText(views);
		bindDetailText(views);
		bindPrecipitation(views);
		bindBackground(views);
		views.setOnClickPendingIntent(R.id.cell, this.clickIntent);
		RemoteViewsHelper.setBackgroundColor(views, R.id.cell, highlightLevel);
		return  views;
	}

	private void bindTimeText(RemoteViews views) {
		// Only an empty string hides the time view; a null timeText still counts as text and stays
		// visible.
		views.setViewVisibility(R.id.time, !"".equals(this.timeText) ? View.VISIBLE : View.GONE);
		views.setTextViewText(R.id.time, this.timeText);
		if (this.textColor2 != null) {
			int color = this.textColor2;
			// The top byte is replaced. Near-transparent cells get opacity round(min(1 - alpha,
			// 0.9) * 255), so alpha 0.2 gives 204 (0xCC); every other case uses 0x80.
			if (fadeEnabled && alpha <= 0.4f) {
				int alpha16 = Math.round(Math.min(1 - alpha, 0.9f) * 0xFF);
				int bgAlpha = alpha16 << 24;
				color = (color & 0x00FFFFFF) | bgAlpha;
			}
			else {
				color = (color & 0x00FFFFFF) | 0x80000000;
			}

			views.setTextColor(R.id.time, color);
		}
	}

	private void bindDetailText(RemoteViews views) {
		if (detailText != null) {
			views.setTextViewText(R.id.t, this.detailText);
			if (this.textColor2 != null) {
				views.setTextColor(R.id.t, this.textColor2);
			}
			views.setViewVisibility(R.id.t, View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the view's space in the layout when there is no
			// detail text.
			views.setViewVisibility(R.id.t, View.INVISIBLE);
		}
	}

	private void bindPrecipitation(RemoteViews views) {
		boolean visible = precipitation > 0;
		views.setViewVisibility(R.id.i, visible ? View.VISIBLE : View.INVISIBLE);
		// Zero or negative precipitation only hides the icon; otherwise precipitation is passed on
		// as the icon value.
		if (!visible) return;
		WidgetIconHelper.applyIconStyle(views, R.id.i, iconName, precipitation);
	}

	protected void bindBackground(RemoteViews views) {
		// The cast truncates, so alpha 0.5 gives 127. The filter colour is forced opaque, so
		// transparency comes only from setAlpha.
		views.setInt(R.id.cell, "setAlpha", (int) (alpha * 255));
		views.setInt(R.id.cell, "setColorFilter", backgroundColor | 0xff000000);
		views.setImageViewResource(R.id.cell, backgroundResource);
	}

}
