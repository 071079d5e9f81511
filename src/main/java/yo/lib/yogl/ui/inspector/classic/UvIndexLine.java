/*
 * Shows the UV index as text, hidden when there is no weather or the index is not provided. update
 * sets visibility first and writes text only when visible, so a hidden field keeps its old text.
 * Colours follow the host scheme.
 */
package yo.lib.yogl.ui.inspector.classic;

import rs.lib.display.DisplayObject;
import rs.lib.text.cache.TextField;
import rs.lib.locale.RsLocale;

import yo.lib.model.weather.model.MomentWeather;

public class UvIndexLine extends TabletInspectorLine {
	private TextField myTxt;

	public UvIndexLine() {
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
		boolean visible = mw.have;

		if (visible && !mw.ultraVioletIndex.isProvided()) visible = false;
		myTxt.setVisible(visible);
		if (visible) {

			// The integer value is appended to the localized label, e.g. 5 gives "UV index 5".
			int uv = mw.ultraVioletIndex.value;


			String s = RsLocale.localize("UV index") + " " + uv;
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
