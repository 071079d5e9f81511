/*
 * Renders one day's cell into RemoteViews. Callers set text, icon, colours, height and click
 * intent through the setters, then createRemoteViews inflates layoutRes, fills the labels and
 * icon, draws the background, attaches the click intent and, when selected, recolours the day
 * view. The fields are plain state that is read only at render time, so setters must run before
 * createRemoteViews. Subclasses such as ButtonsCell reuse applyBackground with their own layout.
 */
package yo.widget.forecast.cell;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import yo.app.R;
import yo.lib.android.util.ViewUtils;
import yo.widget.WidgetIconHelper;
import yo.widget.remoteviews.RemoteViewsHelper;

public class DayCell extends ForecastCellBase {
	public String iconId;
	public int iconIndex;
	public boolean visible = true;
	protected CharSequence temperatureText;
	protected CharSequence dayNameText;
	protected int selectedDayColor;
	protected int temperatureSize = 12;
	protected int dayNameSize = 10;
	protected boolean selected;
	private boolean useSelectedTextColor;
	private int selectedTextColor;
	protected PendingIntent clickIntent;
	protected int height;
	protected boolean useImage;
	private boolean boldDayName;
	@SuppressWarnings("UnusedDeclaration")
	private boolean italicDayName;
	protected int compactHeightDp;

	public DayCell() {
		height = 0;
		compactHeightDp = -1;
	}

	@Override
	public RemoteViews createRemoteViews() {
		RemoteViews rv = new RemoteViews(
			context.getPackageName(),
			layoutRes);

		fillDayViews(rv);
		applyBackground(rv, selected);

		// Without a click intent the container gets no click handler.
		if (clickIntent != null) {
			rv.setOnClickPendingIntent(R.id.day_container, clickIntent);
		}

		// When selected, selectedDayColor colours R.id.day, after applyBackground has run.
		if (selected) {
			RemoteViewsHelper.setBackgroundColor(rv, R.id.day, selectedDayColor);
		}

		return rv;
	}

	/**
	 * Writes and colours the day name and temperature and sets the weather icon; the day name
	 * honours useSelectedTextColor through applyTextColor, while the temperature always takes
	 * textColor.
	 */
	protected void fillDayViews(RemoteViews rv) {
		// Explicit text sizes are applied only when the height is below compactHeightDp;
		// otherwise the layout's own sizes remain.
		boolean compact = height < ViewUtils.toPx(context, compactHeightDp);

		applyTextColor(rv, R.id.day_name);

		rv.setTextViewText(R.id.day_name, dayNameText);
		if (compact) {
			RemoteViewsHelper.setTextSize(rv, R.id.day_name, dayNameSize);
		}

		rv.setTextViewText(R.id.day_temperature, temperatureText);
		rv.setTextColor(R.id.day_temperature, textColor);
		rv.setViewVisibility(R.id.day_temperature, View.VISIBLE);
		if (compact) {
			RemoteViewsHelper.setTextSize(rv, R.id.day_temperature, temperatureSize);
		}

		// INVISIBLE rather than GONE keeps the icon's space in the layout when the cell is hidden.
		int iconVisibility = visible ? View.VISIBLE : View.INVISIBLE;
		rv.setViewVisibility(R.id.day_weather_icon, iconVisibility);

		if (iconVisibility == View.VISIBLE) {
			// The icon is the set's base resource plus iconIndex, e.g. base 1000 and iconIndex 3
			// give 1003, so the set's icons must have consecutive resource ids.
			int base = WidgetIconHelper.getIconResource(this.iconId);
			WidgetIconHelper.applyIconStyle(rv, R.id.day_weather_icon, this.iconId, base + iconIndex);
		}
	}

	protected void applyTextColor(RemoteViews rv, int resId) {
		rv.setTextColor(resId, useSelectedTextColor ? selectedTextColor : textColor);
	}

	/**
	 * With useImage, R.id.day shows backgroundRes tinted by backgroundColor, which is forced
	 * opaque by OR-ing in 0xff << 24, and alpha * 255 becomes the view alpha, e.g. alpha 0.8 gives
	 * 204. Otherwise only the container gets backgroundColor.
	 */
	protected void applyBackground(RemoteViews rv, boolean selected) {
		if (useImage) {
			RemoteViewsHelper.setAlpha(rv, R.id.day, (int)(alpha * 255));
			RemoteViewsHelper.setColorFilter(rv, R.id.day, (0xff << 24) | backgroundColor);
			rv.setImageViewResource(R.id.day, backgroundRes);

		} else {
			RemoteViewsHelper.setBackgroundColor(rv, R.id.day_container, backgroundColor);
		}
	}

	public void setSelected(boolean value) {
		selected = value;
	}

	/**
	 * Takes pixels: fillDayViews compares this value with compactHeightDp after converting that
	 * value from dp to px.
	 */
	public void setHeight(int value) {
		this.height = value;
	}

	public void setCompactHeightDp(int value) {
		this.compactHeightDp = value;
	}

	public void setUseImage(boolean value) {
		useImage = value;
	}

	public void setSelectedDayColor(int value) {
		selectedDayColor = value;
	}

	/**
	 * Has effect only after setUseSelectedTextColor(true); otherwise applyTextColor uses
	 * textColor.
	 */
	public void setSelectedTextColor(int value) {
		selectedTextColor = value;
	}

	public void setBoldDayName(boolean value) {
		boldDayName = value;
	}

	public void setItalicDayName(boolean value) {
		italicDayName = value;
	}

	public void setClickIntent(PendingIntent clickIntent) {
		this.clickIntent = clickIntent;
	}

	public void setTemperatureText(CharSequence value) {
		temperatureText = value;
	}

	public void setVisible(boolean value) {
		visible = value;
	}

	public void setDayNameText(CharSequence value) {
		dayNameText = value;
	}

	public void setUseSelectedTextColor(boolean value) {
		useSelectedTextColor = value;
	}
}
