/*
 * Shows a text description of the host's moment weather in one text field created on first attach.
 * update refreshes the text and then reapplies the host's text color and alpha, which a scheme
 * change also reapplies.
 */
package yo.lib.yogl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.text.cache.TextField;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class DescriptionPart extends PhoneInspectorPart {
	private TextField myTxt;

	@Override
	public void doAttach () {
		if (myTxt != null) return;
		myTxt = myHost.createSimpleTextField("[description]");
	}

	@Override
	public void update () {
		MomentWeather w = myHost.getMomentModel().weather;
		myTxt.setText(WeatherUtil.formatDescription(w));
		updateColor();
	}

	@Override
	public void onSchemeChange () {
		updateColor();
	}

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public DisplayObject getView () {
		return myTxt;
	}

	@Override
	public void doDetach () {
	}
}
