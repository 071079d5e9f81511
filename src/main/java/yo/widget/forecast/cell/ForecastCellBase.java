/*
 * Shared state for forecast widget cells: the app context taken from App at construction, a layout
 * resource, a background drawable, alpha and colours, with a transparent background and white text
 * as defaults. Each subclass turns this state into RemoteViews in createRemoteViews.
 */
package yo.widget.forecast.cell;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.widget.RemoteViews;

import rs.lib.App;

public abstract class ForecastCellBase {
	protected Context context;
	@LayoutRes
	protected int layoutRes;

	@DrawableRes
	public int backgroundRes;
	public float alpha;
	public int backgroundColor;
	public int textColor;

	public ForecastCellBase() {
		this.context = App.getInstance().getContext();
		this.alpha = 1f * 255;
		this.backgroundColor = Color.TRANSPARENT;
		this.textColor = Color.WHITE;
	}

	public abstract RemoteViews createRemoteViews();

	public void setLayoutRes(int value) {
		layoutRes = value;
	}
}
