/*
 * Shows the current temperature as a single text field in the host's temperature font. The field
 * is created once in doAttach. update formats the temperature through WeatherUtil and recolours,
 * and onSchemeChange only recolours.
 */
package yo.lib.yogl.ui.inspector.classic;

import rs.lib.display.DisplayObject;
import rs.lib.text.cache.TextField;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class TemperatureLine extends TabletInspectorLine {
	private TextField myTxt;

	public TemperatureLine() {
	}

	@Override
	public void doAttach() {
		// Reuses the text field created on an earlier attach.
		if (myTxt != null) return;
		myTxt = new TextField(myHost.temperatureFontStyle);

	}

	@Override
	public void doDetach() {

	}

	@Override
	public void update() {
		MomentWeather mw = myHost.getMomentModel().weather;
		String s = WeatherUtil.formatTemperature(mw, false);
		myTxt.setText(s);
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
