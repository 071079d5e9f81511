/*
 * Shows the swimming water temperature as "Water " plus a formatted temperature. The text is
 * visible only when weather exists and the swimming temperature is provided. update writes the
 * text before setting visibility, and a hidden field keeps its last text. Colours follow the host
 * scheme.
 */
package yo.lib.yogl.ui.inspector.classic;

import rs.lib.display.DisplayObject;
import rs.lib.text.cache.TextField;
import rs.lib.locale.RsLocale;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.yodata.YoNumber;

public class WaterLine extends TabletInspectorLine {
	private TextField myTxt;

	public WaterLine() {
	}

	@Override
	public void doAttach() {
		if (myTxt != null) return;
		myTxt = new TextField(myHost.fontStyle);
		myTxt.alignment = 0;
	}

	@Override
	public void doDetach() {
	}

	@Override
	public void update() {
		MomentWeather mw = myHost.getMomentModel().weather;
		YoNumber temp = mw.water.swimmingTemperature;
		boolean visible = mw.have;

		// Both conditions must hold; a missing swimming temperature hides the row even when other
		// weather is present.
		if (visible && !mw.water.swimmingTemperature.isProvided()) visible = false;
		if (visible) {
			// Formats this specific YoNumber rather than the air temperature, giving text such as
			// "Water 21°".
			String s = RsLocale.localize("Water") + " " + WeatherUtil.formatTemperature(mw, temp, false, false);
			myTxt.setText(s);
		}
		myTxt.setVisible(visible);
		updateColor();
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public DisplayObject getView() {
		return myTxt;
	}

}
