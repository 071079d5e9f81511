/*
 * Shows the formatted visibility distance in one text field, visible exactly when the moment
 * weather is present. Text is rewritten only when visible, and colours follow the host scheme.
 */
package yo.lib.yogl.ui.inspector.classic;

import rs.lib.display.DisplayObject;
import rs.lib.text.cache.TextField;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class VisibilityLine extends TabletInspectorLine {
	private TextField myTxt;

	public VisibilityLine() {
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
		boolean have = mw.have;
		// Visibility follows mw.have alone; no per-parameter provided check is made here.
		myTxt.setVisible(have);
		if (have) {
			String s = WeatherUtil.formatVisibility(mw);
			myTxt.setText(s);
		}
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
