/*
 * Base class for the classic inspector rows. attach stores the host, lets the subclass build its
 * view in doAttach, adds that view to the container and fills it with update. detach reverses
 * this. A non-null myHost means attached, and subclasses read the host in doAttach, update and
 * updateColor, so those work only between attach and detach.
 */
package yo.lib.yogl.ui.inspector.classic;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.YoSession;
import yo.lib.model.yodata.YoDataEntity;
import yo.lib.yogl.ui.weather.WeatherUi;

public abstract class TabletInspectorLine {
	protected ClassicInspector myHost;

	public void attach(ClassicInspector host, DisplayObjectContainer container) {
		// The host must be set before doAttach, because subclasses read its font styles there.
		// getView is called only after doAttach, which builds the view.
		myHost = host;
		doAttach();
		container.addChild(getView());
		update();
	}

	public abstract void doAttach();

	public abstract void doDetach();

	public void detach() {
		doDetach();
		DisplayObject view = getView();
		// Requires the view to still have a parent.
		view.parent.removeChild(view);
		// Clearing the host makes isAttached return false.
		myHost = null;
	}

	public abstract DisplayObject getView();

	public boolean isAttached() {
		return myHost != null;
	}

	public abstract void update();

	public void onSchemeChange() {

	}

	protected int getParamColor(YoDataEntity e) {
		return getParamColor(e, -1);
	}

	/**
	 * A highlight of -1 means none and falls back to white, 0xffffff. Any error other than
	 * "notProvided" returns red at once. Without an error, a "pws" source with highlightPwsParams
	 * set overrides the colour.
	 */
	protected int getParamColor(YoDataEntity e, int hightlightColor) {
		int color = hightlightColor;
		if (hightlightColor == -1) color = 0xffffff;

		if (e.error != null) {
			// Errors are compared by value, so a "notProvided" error keeps the normal colour;
			// any other error is red.
			color = "notProvided".equals(e.error) ? color : 0xe21d1d;
			return color;
		}

		myHost.getMomentModel().weather.isExpired();
		WeatherUi weatherUi = YoSession.getCurrent().weatherUi;
		if ("pws".equals(e.source) && weatherUi.highlightPwsParams) {
			color = 0x00002643;
		}
		return color;
	}

	protected float getParamHighlightColor(YoDataEntity e) {
		// 0f / 0f is NaN, meaning no highlight. An expired forecast takes precedence over a "pws"
		// source, and both colours are returned as float values.
		float highlightColor = 0f / 0f;
		if(myHost.getMomentModel().weather.isExpired()){
			highlightColor = 0x813d01;
		}
		else if ("pws".equals(e.source)) {
			highlightColor = 0x00002643;
		}
		
		return highlightColor;
	}
	
}
