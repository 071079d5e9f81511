/*
 * Shows the feels-like value formatted from the host's moment weather in one text field. update
 * sets the text and then reapplies the host's text color and alpha, which onSchemeChange also does
 * on its own.
 */
package yo.lib.yogl.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.text.cache.TextField;

import yo.lib.model.weather.WeatherUtil;

public class FeelsLikePart extends PhoneInspectorPart {
	private TextField myTxt;

	@Override
	public void doAttach () {
		// Skips creation when already attached.
		if (myTxt != null) return;
		myTxt = myHost.createSimpleTextField("[feelsLike]");
	}

	@Override
	public void update () {
		String s = WeatherUtil.formatFeelsLike(myHost.getMomentModel().weather);
		myTxt.setText(s);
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
