/*
 * Renders the first (today) forecast cell. When locationVisible is set it shows a header with the
 * location name and date; otherwise it shows a compact layout with the temperature and icon.
 * Fields inherited from DayCell (text, colours, icon, selection, click intent) are filled by the
 * caller before createRemoteViews. The three local flags and the location name come from this
 * class's setters.
 */
package yo.widget.forecast.cell;

import android.view.View;
import android.widget.RemoteViews;

import rs.lib.locale.RsLocale;
import yo.app.R;
import yo.lib.android.util.ViewUtils;
import yo.widget.WidgetIconHelper;
import yo.widget.remoteviews.RemoteViewsHelper;

public class TodayCell extends DayCell {

	private String locationName;

	/**
	 * Set from the controller's timeRowVisible; it chooses between bindTodayHeader and
	 * fillDayViews.
	 */
	private boolean locationVisible;

	private boolean todayDateVisible;

	public TodayCell() {
	}

	@Override
	public RemoteViews createRemoteViews() {
		RemoteViews res = new RemoteViews(context.getPackageName(), layoutRes);

		if (locationVisible) {
			bindTodayHeader(res);
		}
		else {
			fillDayViews(res);
		}

		applyBackground(res, selected);
        // Without a click intent, the day container gets no click handler.
        if (clickIntent != null) {
            res.setOnClickPendingIntent(R.id.day_container, clickIntent);
        }
        // In a selected today cell, selectedDayColor colours the day view.
        if (selected) {
            RemoteViewsHelper.setBackgroundColor(res, R.id.day, selectedDayColor);
        }
		return res;
	}

	@Override
	protected void fillDayViews(RemoteViews res) {
		// Text shrinks only when the height is below compactHeightDp, and -1 never shrinks text.
		boolean smaller = height < ViewUtils.toPx(context, compactHeightDp);
		res.setTextViewText(R.id.today_name, RsLocale.localize("Today"));
		// Example: with compactHeightDp 75, the name and the temperature shrink only while height
		// is below 75 dp converted to pixels.
		if (smaller) {
			RemoteViewsHelper.setTextSize(res, R.id.today_name, dayNameSize);
		}
		res.setViewVisibility(R.id.today_name, View.VISIBLE);
		applyTextColor(res, R.id.today_name);

		res.setViewVisibility(R.id.day_name, View.GONE);

		res.setTextViewText(R.id.day_temperature, temperatureText);
		res.setTextColor(R.id.day_temperature, textColor);
		res.setViewVisibility(R.id.day_temperature, View.VISIBLE);
		if (smaller) {
			RemoteViewsHelper.setTextSize(res, R.id.day_temperature, temperatureSize);
		}

		int visibility = visible ? View.VISIBLE : View.INVISIBLE;
		res.setViewVisibility(R.id.day_weather_icon, visibility);
		// The icon resource is the icon set's base resource offset by iconIndex. A hidden cell
		// keeps the icon's space but shows no icon, while its temperature text is still set.
		if (visibility == View.VISIBLE) {
			String iconId = this.iconId;
			WidgetIconHelper.applyIconStyle(res, R.id.day_weather_icon, iconId, WidgetIconHelper.getIconResource(iconId) + this.iconIndex);
		}
	}

	private void bindTodayHeader(RemoteViews res) {
		res.setTextViewText(R.id.today_name, RsLocale.localize("Today"));
		res.setViewVisibility(R.id.today_name, View.VISIBLE);

		res.setTextViewText(R.id.location_name, locationName);
		// Called only when locationVisible is set, so the location name is shown here.
		res.setViewVisibility(R.id.location_name, locationVisible ? View.VISIBLE : View.GONE);

		res.setViewVisibility(R.id.today_date, todayDateVisible ? View.VISIBLE : View.GONE);
		if (todayDateVisible) {
			res.setTextViewText(R.id.today_date, dayNameText);
			// The date uses applyTextColor, while the location and today labels take textColor
			// directly.
			applyTextColor(res, R.id.today_date);
		}

		res.setTextColor(R.id.location_name, textColor);
		res.setTextColor(R.id.today_name, textColor);
	}

	public void setTodayDateVisible(boolean v) {
		this.todayDateVisible = v;
	}

	public void setLocationVisible(boolean v) {
		this.locationVisible = v;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}
}
